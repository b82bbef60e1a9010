package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.analytics.Analytics
import app.analytics.AnalyticsTracker
import app.injection.InjectableFragment
import app.notifications.ConfigItem
import app.notifications.LoadingOverlay
import com.parkgenius.ParkGenius.R

/**
 * This class adds the bindToolBar method
 * It also keeps a subscription container
 * and has a notification queue
 */
open class BaseController : InjectableFragment() {
    lateinit var analytics: Analytics

    /**
     * Screen name sent to analytics in W1; subclasses override it so each screen reports its own
     * key.
     */
    open val controllerKey = "base_controller"

    /*
     * Released in b2().
     */
    val subscriptions = sf.b_2()

    var toolbar: Toolbar? = null
        private set

    /**
     * Assigned in W1, so enqueueNotifications must not run before W1 or the lateinit read throws.
     */
    private lateinit var notificationQueue: LoadingOverlay

    fun bindToolBar(toolbar: Toolbar, showBackArrow: Boolean = false,
                    label: String = "") {
        this.toolbar = toolbar
        this.toolbar?.setTitle(label)
        if (showBackArrow) {
            val backDescription = j1().getString(R.string.content_description_back_button)
            val backArrow = ContextCompat.getDrawable(H0() as Context, R.drawable.ic_arrow_back)
            this.toolbar?.navigationIcon = backArrow
            this.toolbar?.navigationContentDescription = backDescription
            this.toolbar?.setNavigationOnClickListener(this::onBackButtonClicked)
        }
        // The menu is cleared on every bind, so items from an earlier bind do not remain.
        this.toolbar?.let {
            clearToolbarMenu(it)
        }
    }

    private fun onBackButtonClicked(view: View) {
        H0()?.onBackPressed()
    }

    /**
     * ADJUST_PAN moves the window content above the keyboard instead of shrinking the layout.
     */
    fun adjustInputForResize() {
        H0()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun hideKeyboard() {
        val inputManager = H0()?.getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(w1()?.windowToken, 0)
    }

    /**
     * Open so subclasses can keep or rebuild the menu.
     */
    open fun clearToolbarMenu(toolbar: Toolbar) {
        toolbar.menu.clear()
    }

    /**
     * The value returned by show() is ignored, hence the CheckResult suppression.
     */
    @SuppressLint("CheckResult")
    fun enqueueNotifications(vararg configs: ConfigItem) {
        // With no H0() the messages are dropped, not kept for later.
        if (H0() != null) {
            notificationQueue.enqueue(*configs).show()
        }
    }

    fun showResourceMessage(stringId: Int) {
        val message = j1().getString(stringId)
        // Every resource message goes through the error factory, whatever its text.
        enqueueNotifications(ConfigItem.errorFactory.create(message))
    }

    fun showServerError() {
        showResourceMessage(R.string.server_error)
    }

    override fun W1(savedViewState: Bundle?) {
        super.W1(savedViewState)
        this.analytics = AnalyticsTracker(H0() as Context)
        analytics.trackScreen(H0() as Activity, controllerKey, null)
        val activity = this.H0()
        if (activity != null) { // the casts above already required a non-null activity
            notificationQueue = LoadingOverlay(activity)
        }
    }

    override fun b2() {
        super.b2()
        subscriptions.d()
    }

    override fun d2() {
        super.d2()
    }
}
