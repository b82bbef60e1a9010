package toast

import android.app.Activity
import android.widget.Toast

/**
 * What a toast says.
 */
class ToastSurface private constructor(val message: String) {
    companion object {
        fun of(message: String) = ToastSurface(message)
    }
}

/**
 * Shows a short toast over the activity.
 */
class ToastPresenter(private val activity: Activity) {
    private var surface: ToastSurface? = null

    fun surface(surface: ToastSurface) = apply { this.surface = surface }

    fun show() {
        surface?.let { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
