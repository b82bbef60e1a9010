/*
 * Holds the quote, session, user and screen of one checkout and reports its outcome through the
 * result LiveData. Results are posted, so they can be sent from any thread. reset clears every
 * field and posts null, and it also runs when the ViewModel is cleared.
 */
package app.checkout.payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.parking.core.data.quote.Quote

class QuoteViewModel : ViewModel() {

    enum class QuoteResult {
        SUCCESS,
        SUCCESS_SHOW_APP_REVIEW,
        SUCCESS_SHOW_SMS,
        QUOTE_EXPIRED
    }

    enum class QuoteScreen {
        ACTIVE_SESSION_SCREEN,
        ADD_TIME_SCREEN,
        CREATE_SESSION_SCREEN
    }

    var quote: Quote? = null
    var sessionId: Long? = null
    var userId: Long? = null
    var screen: QuoteScreen? = null
    val result = MutableLiveData<QuoteResult>()

    override fun onCleared() {
        super.onCleared()
        reset()
    }

    fun reset() {
        quote = null
        sessionId = null
        userId = null
        screen = null
        // postValue delivers only the latest pending value, so a result posted just before this
        // call may be replaced by null before observers see it.
        result.postValue(null)
    }

    /** A quote is asked for on [screen]; its checkout results go to that screen. */
    fun requestQuote(screen: QuoteScreen) {
        this.screen = screen
    }

    fun finishWithSuccess(showAppReview: Boolean = false, showSms: Boolean = false) {
        // The review takes precedence: with both flags true, SUCCESS_SHOW_APP_REVIEW is posted and
        // the SMS request is dropped.
        if (showAppReview) {
            postResult(QuoteResult.SUCCESS_SHOW_APP_REVIEW)
        } else if (showSms) {
            postResult(QuoteResult.SUCCESS_SHOW_SMS)
        } else {
            postResult(QuoteResult.SUCCESS)
        }
    }

    fun expireQuote() {
        postResult(QuoteResult.QUOTE_EXPIRED)
    }

    private fun postResult(quoteResult: QuoteResult) {
        result.postValue(quoteResult)
    }
}
