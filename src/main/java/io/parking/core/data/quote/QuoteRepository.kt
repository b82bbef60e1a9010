package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.toResource
import org.threeten.bp.OffsetDateTime

/**
 * Quotes asked for, kept by id so the payment screens read the quote the entry screen got.
 */
class QuoteRepository(private val service: QuoteService) {
    private val quotes = HashMap<Long, MutableLiveData<Quote>>()

    private fun holder(id: Long) = quotes.getOrPut(id) { MutableLiveData() }

    private fun keep(resource: Resource<Quote>): Resource<Quote> {
        if (resource.status == Status.SUCCESS) resource.data?.let { holder(it.id).value = it }
        return resource
    }

    /**
     * A quote of [arrivalTime] minutes from [rateCreatedAt]; an extension names its session.
     */
    fun requestQuote(
        rateCreatedAt: OffsetDateTime,
        arrivalTime: Long,
        zoneId: Long?,
        vehicleId: Long?,
        spaceId: Long?,
        sessionId: Long? = null,
        calculationOption: CalculationOption? = null
    ): LiveData<Resource<Quote>> =
        service.requestQuote(QuoteService.QuoteRequest(rateCreatedAt, arrivalTime, zoneId, vehicleId, spaceId, sessionId, calculationOption))
            .toResource().map { keep(it) }

    /**
     * The quote with this id: the one kept if any, else fetched.
     */
    fun getQuote(id: Long): LiveData<Quote> {
        val kept = holder(id)
        if (kept.value == null) {
            val fetch = service.getQuote(id).toResource()
            fetch.observeForever(object : androidx.lifecycle.Observer<Resource<Quote>> {
                override fun onChanged(value: Resource<Quote>) {
                    if (value.status == Status.LOADING) return
                    fetch.removeObserver(this)
                    keep(value)
                }
            })
        }
        return kept
    }

    /**
     * The quote re-priced with a validation code; the new quote has an id of its own.
     */
    fun addValidationCode(quoteId: Long, code: String): LiveData<Resource<Quote>> =
        service.addValidationCode(quoteId, QuoteService.ValidationRequest(code)).toResource().map { keep(it) }
}
