package tracking

import dagger.android.HasAndroidInjector
import com.bluelinelabs.conductor.Controller

/**
 * Fills a screen controller's injected fields from the application's injector, before the
 * controller reads them in initServices.
 */
object ScreenTracker {
    fun track(controller: Controller) {
        (controller.activity!!.application as HasAndroidInjector).androidInjector().inject(controller)
    }
}
