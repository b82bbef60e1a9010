package common

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/**
 * Pushes a screen that slides in from the side and out again when popped; the tag lets the
 * transaction be found again. The screen below keeps its view meanwhile, so what it shows (typed
 * text, a choice the pushed screen hands back) stays as it is.
 */
object TransitionHelper {
    fun push(router: Router, controller: Controller, tag: String? = null) {
        router.pushController(
            RouterTransaction.with(controller)
                .pushChangeHandler(HorizontalChangeHandler(false))
                .popChangeHandler(HorizontalChangeHandler())
                .tag(tag)
        )
    }
}
