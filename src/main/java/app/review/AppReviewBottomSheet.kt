/*
 * Shows the app review prompt as a screen controller that gets the user id through its bundle and
 * passes it to the injected AppReviewManager. Each prompt answer becomes an analytics event plus a
 * manager call. Build it through create so the "userid" key is present, because initServices
 * copies that id before onViewCreated sets up the prompt callback.
 */
package app.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.PaymentScreenController
import app.util.ObserveHelper
import com.parkgenius.ParkGenius.R
import javax.inject.Inject
import navigation.ScreenNavigator
import tracking.ScreenTracker

class AppReviewBottomSheet(bundle: Bundle) : PaymentScreenController(bundle) {

    companion object Factory {
        fun create(userId: Long) = AppReviewBottomSheet(Bundle().apply {
            putLong("userid", userId)
        })
    }

    @Inject lateinit var viewModel: AppReviewManager
    @Inject lateinit var navigator: ScreenNavigator

    override fun getScreenName() = "app_review"

    override fun initServices() {
        super.initServices()
        ScreenTracker.track(this)
        // Without the key, userId stays null and every manager call below stores nothing.
        if (args.containsKey("userid")) {
            viewModel.userId = args.getLong("userid")
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup) =
            inflater.inflate(R.layout.view_app_review, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Actions 0, 1 and 2 each log their own event, while 3 only dismisses and logs nothing.
        // registerRouterListener runs after every action value, including values outside 0 to 3.
        ObserveHelper.showReviewPrompt(viewModel.storeUrl) { action ->
            when (action) {
                0 -> {
                    analytics.logEvent("create_session_review_yes")
                    viewModel.acceptReview()
                }
                1 -> {
                    analytics.logEvent("create_session_review_feedback")
                    viewModel.deferReview()
                }
                2 -> {
                    analytics.logEvent("create_session_review_no")
                    viewModel.dismissReview()
                }
                3 -> {
                    viewModel.dismissReview()
                }
            }

            registerRouterListener()
        }
    }
}
