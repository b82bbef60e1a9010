/*
 * Fragment version of the review bottom sheet. In onCreate it reads the user id from its
 * arguments, then it shows the same review prompt and maps each answer to the same analytics
 * events and AppReviewManager calls. It then removes itself. Removal looks the dialog up by the
 * tag "APP_REVIEW_DIALOG_FRAGMENT", so it only works when the dialog was added to the activity's
 * fragment manager under that tag.
 */
package app.review

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.BaseController
import app.util.ObserveHelper
import com.parkgenius.ParkGenius.R
import javax.inject.Inject
import navigation.ScreenNavigator

class AppReviewDialog : BaseController() {

    companion object Factory {
        private const val KEY_USER_ID = "KEY_USER_ID"

        fun create(userId: Long) = AppReviewDialog().apply {
            arguments = Bundle().apply {
                putLong(KEY_USER_ID, userId)
            }
        }
    }

    @Inject lateinit var viewModel: AppReviewManager
    @Inject lateinit var navigator: ScreenNavigator

    override val controllerKey: String = "app_review"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments, userId stays null and manager calls store nothing. A Bundle that
        // lacks the key makes getLong return 0.
        arguments?.let { arg ->
            viewModel.userId = arg.getLong(KEY_USER_ID)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.view_app_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Action 3 dismisses without logging. Every action, known or not, ends by removing the
        // dialog.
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

            dismissReviewDialog()
        }
    }

    /**
     * Does nothing when the controller has no activity or no fragment carries the tag. commit
     * schedules the removal instead of running it at once.
     */
    private fun dismissReviewDialog() {
        val fm = activity?.supportFragmentManager
        val dialog = activity?.supportFragmentManager?.findFragmentByTag("APP_REVIEW_DIALOG_FRAGMENT")
        if (fm != null && dialog != null) {
            fm.beginTransaction().apply {
                remove(dialog)
                commit()
            }
        }
    }

}
