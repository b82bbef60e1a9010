/*
 * Exposes the screen's lifecycle through a LifecycleRegistry driven by Conductor's callbacks. It
 * also reduces the view callbacks to simpler hooks for subclasses.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bluelinelabs.conductor.Controller

/**
 * Conductor controller that is also a LifecycleOwner, so screens observe LiveData with `this`:
 * created with its first view, resumed while attached, stopped while detached (its view may be
 * gone meanwhile), destroyed with the controller.
 */
abstract class ScreenController : Controller, LifecycleOwner {

    constructor() : super()

    constructor(bundle: Bundle?) : super(bundle)

    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    protected abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View

    /**
     * The subclass builds the view first. Then ON_CREATE is sent, and only then onViewCreated
     * runs, so observers registered there with this already see a created lifecycle.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = onCreateView(inflater, container)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        onViewCreated(view)
        return view
    }

    open fun onViewCreated(view: View) {}

    override fun onAttach(view: View) {
        super.onAttach(view)
        // ON_RESUME passes through STARTED, so LiveData observers become active here and receive
        // the latest value.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // ON_STOP drops the state back to CREATED. Observers stay registered but get no values
        // until the next attach.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        onDestroyView()
    }

    override fun onDestroy() {
        // Sent before super, so LiveData removes observers bound to this controller before the
        // controller itself is torn down.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    open fun onDestroyView() {}

    /**
     * Conductor saves its own view state first, then the subclass hook gets only the bundle.
     */
    override fun onSaveViewState(view: View, outState: Bundle) {
        super.onSaveViewState(view, outState)
        onSaveViewState(outState)
    }

    open fun onSaveViewState(outState: Bundle) {}

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)
        onRestoreViewState(savedViewState)
    }

    open fun onRestoreViewState(savedInstanceState: Bundle) {}
}
