package app.review

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.util.ObserveHelper
import com.parkgenius.ParkGenius.R

/**
 * The review prompt of layout view_app_review: once on screen it takes the waiting prompt and
 * answers it from its buttons. Rating also opens the store listing.
 */
class AppReviewPromptView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val prompt = ObserveHelper.take() ?: return
        answer(R.id.reviewYesButton, prompt, 0) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prompt.storeUrl)))
            } catch (e: ActivityNotFoundException) {
                // no store on this device: the answer still counts
            }
        }
        answer(R.id.reviewFeedbackButton, prompt, 1)
        answer(R.id.reviewNoButton, prompt, 2)
        answer(R.id.reviewCloseButton, prompt, 3)
    }

    private fun answer(id: Int, prompt: ObserveHelper.Prompt, code: Int, before: () -> Unit = {}) {
        findViewById<View>(id).setOnClickListener {
            before()
            prompt.callback(code)
        }
    }
}
