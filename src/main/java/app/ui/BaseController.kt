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
import app.injection.InjectableFragment
import com.parkgenius.ParkGenius.R
import io.reactivex.disposables.CompositeDisposable
import overlay.ConfigItem
import overlay.LoadingOverlay
import tracking.Analytics
import tracking.AnalyticsTracker

/**
 * This class adds the bindToolBar method
 * It also keeps a subscription container
 * and has a notification queue
 */
open class BaseController : InjectableFragment() {
    lateinit var analytics: Analytics

    /**
     * Screen name sent to analytics in onActivityCreated; subclasses override it so each screen reports its own
     * key.
     */
    open val controllerKey = "base_controller"

    /*
     * Released in onDestroyView().
     */
    val subscriptions = CompositeDisposable()

    var toolbar: Toolbar? = null
        private set

    /**
     * Assigned in onActivityCreated, so enqueueNotifications must not run before it or the lateinit read throws.
     */
    private lateinit var notificationQueue: LoadingOverlay

    fun bindToolBar(toolbar: Toolbar, showBackArrow: Boolean = false,
                    label: String = "") {
        this.toolbar = toolbar
        this.toolbar?.setTitle(label)
        if (showBackArrow) {
            val backDescription = requireContext().getString(R.string.content_description_back_button)
            val backArrow = ContextCompat.getDrawable(activity as Context, R.drawable.ic_arrow_back)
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
        activity?.onBackPressed()
    }

    /**
     * ADJUST_PAN moves the window content above the keyboard instead of shrinking the layout.
     */
    fun adjustInputForResize() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun hideKeyboard() {
        val inputManager = activity?.getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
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
        // With no activity the messages are dropped, not kept for later.
        if (activity != null) {
            notificationQueue.withConfigs(*configs).show()
        }
    }

    fun showResourceMessage(stringId: Int) {
        val message = requireContext().getString(stringId)
        // Every resource message goes through the error factory, whatever its text.
        enqueueNotifications(ConfigItem.fromMessage(message))
    }

    fun showServerError() {
        showResourceMessage(R.string.server_error)
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedViewState: Bundle?) {
        super.onActivityCreated(savedViewState)
        this.analytics = AnalyticsTracker(activity as Context)
        analytics.setCurrentScreen(activity as Activity, controllerKey, null)
        val activity = this.activity
        if (activity != null) { // the casts above already required a non-null activity
            notificationQueue = LoadingOverlay(activity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
