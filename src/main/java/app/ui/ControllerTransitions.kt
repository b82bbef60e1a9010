/*
 * Builds Conductor RouterTransactions that give a controller the same kind of change handler for
 * push and for pop. Entering and leaving a screen therefore use one animation style: fade,
 * horizontal or vertical.
 */
package app.ui

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

abstract class ControllerTransitions {
    /**
     * The push and pop handlers each get their own handler instance; one instance is never shared between the two
     * calls.
     */
    fun applyFadeTransition(controller: Controller): RouterTransaction {
        // The transaction is only built here; the caller still has to hand it to a Router.
        return RouterTransaction.with(controller).pushChangeHandler(FadeChangeHandler())
                .popChangeHandler(FadeChangeHandler())
    }

    fun applyHorizontalTransition(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller).pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
    }

    fun applyVerticalTransition(controller: Controller): RouterTransaction {
        return RouterTransaction.with(controller).pushChangeHandler(VerticalChangeHandler())
                .popChangeHandler(VerticalChangeHandler())
    }
}
