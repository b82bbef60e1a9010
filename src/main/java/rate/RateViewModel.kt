/*
 * Holds the state of a parking-rate screen as LiveData (current rate, session id, selected
 * duration and fee) and builds session and quote requests from it. sessionLive follows
 * sessionIdLive through switchMap, so each posted id re-queries the session repository. All
 * setters use postValue, so a value reaches .value only after a main-thread dispatch; reading it
 * right after a setter can still return the previous value. requestQuote needs postRate and a
 * duration to have arrived first.
 */
package rate

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.Rate
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import app.config.AppConfig
import org.threeten.bp.Duration

class RateViewModel(
    private val rateRepository: RateRepository,
    private val quoteRepository: QuoteRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: AppSettingsRepository,
    private val preferences: AppConfig,
) : ViewModel() {

    val rateLive: MutableLiveData<Resource<Rate>> = MutableLiveData<Resource<Rate>>()
    private val shortcutLive = MutableLiveData<Rate.Shortcut>()
    val sessionIdLive = MutableLiveData<Long>()
    /**
     * Only the resource's data is emitted, so loading and error states reach observers as whatever
     * data they carry, possibly null.
     */
    val sessionLive: LiveData<Session?> = sessionIdLive.switchMap { id ->
        sessionRepository.get(id).map { resource -> resource.data }
    }
    val parkingFeeLive = MutableLiveData<Float>()
    val durationLive = MutableLiveData<Long>()

    private var sourceOverride: String? = null
    private var quote: Quote? = null

    fun loadRateForSession(sessionId: Long): LiveData<Resource<Rate>> =
        rateRepository.getRateForSession(sessionId).map { it }

    fun fetchSettings(): LiveData<Resource<AppSettings>> =
        settingsRepository.loadSettings(true)

    /**
     * Duration and fee are posted separately, so observers of each field get their own update.
     */
    fun applyShortcut(shortcut: Rate.Shortcut) {
        shortcutLive.postValue(shortcut)
        durationLive.postValue(shortcut.duration)
        parkingFeeLive.postValue(shortcut.parkingFee)
    }

    fun setDuration(duration: Long) {
        durationLive.postValue(duration)
    }

    fun setParkingFee(cost: Float) {
        parkingFeeLive.postValue(cost)
    }

    fun setSourceOverride(override: String?) {
        sourceOverride = override
    }

    /**
     * The override wins only when it is non-null and non-empty: an override of "" still returns
     * the preference label.
     */
    fun getSourceLabel(context: Context): String {
        var label = preferences.getLocationLabel(context)
        val override = sourceOverride
        if (!override.isNullOrEmpty()) {
            label = override
        }
        return label
    }

    fun setQuote(quote: Quote? = null) {
        this.quote = quote
    }

    /**
     * The quote starts at the rate's createdAt; a missing rate or duration gives an absent
     * LiveData, while a null session id is passed through as is.
     */
    fun requestQuote(): LiveData<Resource<Quote>> {
        val rateResource = rateLive.value
        val rate = rateResource?.data ?: return AbsentLiveData.create()
        val sessionStart = rate.createdAt
        val sessionId = sessionIdLive.value
        val duration = durationLive.value ?: return AbsentLiveData.create()
        return quoteRepository.requestQuote(
            sessionStart, duration, null, null, null, sessionId
        ).map { it }
    }

    /**
     * After a quote expired, asks for the same time again: the expired quote's duration becomes
     * the selected one.
     */
    fun updateQuote() {
        val expired = quote ?: return
        val start = expired.startTime
        val end = expired.endTime
        // Example: a start of 10:00 and an end of 11:30 give 90 minutes; toMinutes drops any
        // leftover seconds. If either time is null, the duration stays unchanged, but the quote is
        // still cleared.
        if (start != null && end != null) setDuration(Duration.between(start, end).toMinutes())
        quote = null
    }

    fun postRate(rate: Resource<Rate>) {
        rateLive.postValue(rate)
    }

    fun setSessionId(sessionId: Long) {
        sessionIdLive.postValue(sessionId)
    }
}
