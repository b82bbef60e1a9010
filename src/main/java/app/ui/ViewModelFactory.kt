/*
 * Creates ViewModels from a map of injected Providers keyed by class. An exact key match is used
 * first. Failing that, the first key that is a subclass of the requested class is used. A class
 * with no match throws IllegalArgumentException.
 */
package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory constructor(private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>)
    : ViewModelProvider.Factory {


    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator : Provider<ViewModel>? = creators[modelClass]
        if (creator == null) {
            for ((key, value) in creators) {
                // When several keys match, the map's iteration order decides which one is used.
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }
        if (creator != null) {
            @Suppress("UNCHECKED_CAST")
            return creator!!.get() as T
        }
        throw IllegalArgumentException("unknown model class $modelClass")
    }
}
