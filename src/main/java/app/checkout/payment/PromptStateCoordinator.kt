/*
 * Combines the SMS display rules, the app review result, a selected id and an SMS enabled flag
 * into one PromptState. A change to any source reruns updateState, which waits until the id, SMS
 * state and review result all have values. It then prefers SMS preferences over an app review and
 * otherwise emits DisplayNothing. Setting the id also requests a review, and setting the SMS flag
 * forwards it to the SMS rules, so callers drive both rule sources through these setters.
 */
package app.checkout.payment

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import app.review.AppReviewViewModel
import app.review.ReviewAction
import app.review.YesReview

import app.sms.SmsDisplayRules
import app.sms.SmsDisplayShown
import app.sms.SmsDisplayState

/**
 * Object that is in charge of displaying either SMS or Review
 */
class PromptStateCoordinator(
        private val smsDisplayRules: SmsDisplayRules,
        private val appReviewRules: AppReviewViewModel
) {
    val state = MediatorLiveData<PromptState>()

    private val selectedId = MutableLiveData<Long>()
    private val smsEnabled = MutableLiveData<Boolean>()

    init {
        observeSources()
    }

    private fun observeSources() {
        state.addSource(smsDisplayRules.state, ::onSmsStateChanged)
        state.addSource(appReviewRules.reviewResult, ::onAppReviewChanged)
        state.addSource(selectedId, ::onIdChanged)
        state.addSource(smsEnabled, ::onSmsEnabledChanged)
    }

    private fun onSmsStateChanged(smsState: SmsDisplayState?) {
        updateState()
    }

    private fun onAppReviewChanged(reviewAction: ReviewAction?) {
        updateState()
    }

    private fun onIdChanged(id: Long?) {
        updateState()
    }

    private fun onSmsEnabledChanged(enabled: Boolean?) {
        updateState()
    }

    private fun updateState() {
        // smsEnabled is not checked here, so a change to it only triggers a new evaluation.
        if (selectedId.value == null || smsDisplayRules.state.value == null || appReviewRules.reviewResult.value == null) {
            return
        }

        when {
            // SMS wins when both apply: a SmsDisplayShown state together with a YesReview result
            // yields DisplaySmsPreferences with the selected id.
            smsDisplayRules.state.value is SmsDisplayShown ->
                state.value = DisplaySmsPreferences(selectedId.value!!)
            appReviewRules.reviewResult.value is YesReview ->
                state.value = DisplayAppReview((appReviewRules.reviewResult.value as YesReview).userId)
            else -> state.value = DisplayNothing()
        }
    }

    fun setSelectedId(id: Long) {
        selectedId.value = id
        appReviewRules.requestReview()
    }

    fun setSmsEnabled(enabled: Boolean) {
        smsEnabled.value = enabled
        smsDisplayRules.setEnabled(enabled)
    }
}
