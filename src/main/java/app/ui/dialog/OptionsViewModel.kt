/*
 * Passes each selected option id to observers of options; setting value needs the main thread.
 */
package app.ui.dialog

import androidx.lifecycle.ViewModel

class OptionsViewModel : ViewModel() {

    val options = SingleLiveEvent<Int>()

    fun select(option: Int) {
        options.value = option
    }
}
