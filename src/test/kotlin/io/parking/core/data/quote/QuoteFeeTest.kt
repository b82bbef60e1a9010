/*
 * Drives QuoteRepository against the backend that AppDriver starts, through a Retrofit client
 * built in each setUp on BackendServer.DEFAULT_PORT, and checks the totals and errors of quotes
 * for zone 101. setUp swaps PaymentEndpoints.users for a function that answers "quote-test" for
 * any input, and tearDown puts back the one saved at construction, so the swap lasts one test.
 * quote() starts a request and drives the app until the resource has left LOADING.
 */
package io.parking.core.data.quote

import app.AppDriver
import backend.BackendServer
import backend.PaymentEndpoints
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.LiveDataCallAdapterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.OffsetDateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.function.Function

/**
 * The quote rule: the zone's rate is paid per started block, capped at its maximum fare, plus
 * the service fee of the direct payment option.
 */
@RunWith(RobolectricTestRunner::class)
class QuoteFeeTest {
    /**
     * Saved when the test instance is built, before setUp replaces it, so tearDown can restore it.
     */
    private val users = PaymentEndpoints.users
    private lateinit var repository: QuoteRepository

    @Before
    fun setUp() {
        AppDriver.startBackend()
        // Whatever it is given, the function answers the user "quote-test". The quote requests
        // below carry no sign-in token.
        PaymentEndpoints.users = Function { "quote-test" }
        val retrofit = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${BackendServer.DEFAULT_PORT}/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
        repository = QuoteRepository(retrofit.create(QuoteService::class.java))
    }

    @After
    fun tearDown() {
        PaymentEndpoints.users = users
        AppDriver.stopBackend()
    }

    /**
     * Requests a quote that starts now for [minutes] in zone 101, with null for the last two
     * arguments, and keeps the latest emission. It returns what was captured, which may still be
     * null or LOADING if the wait runs out.
     */
    private fun quote(minutes: Long): Resource<Quote>? {
        var result: Resource<Quote>? = null
        repository.requestQuote(OffsetDateTime.now(), minutes, 101, null, null).observeForever { result = it }
        AppDriver.idleUntil { result?.status != null && result?.status != Status.LOADING }
        return result
    }

    @Test
    fun quotesPricePerStartedBlockCappedAtMaxFare() {
        // zone 101: 0.75 per started 15 minutes, at most 12.00; 0.35 service fee
        val quote = quote(50)!!.data!!
        // 50 minutes starts four 15-minute blocks (0, 15, 30 and 45 minutes), so 4 × 0.75 = 3.00,
        // plus 0.35 = 3.35.
        assertEquals(3.35f, quote.paymentOptions!!.first().total, 0.001f)
        assertEquals(listOf("visa", "mastercard", "amex", "discover"), getAcceptedCards(quote))
        assertFalse(isWalletOnly(quote))
        // Reading .value without observing means the repository already holds the quote under its
        // id.
        assertEquals(quote, repository.getQuote(quote.id).value)

        // 240 minutes is 16 blocks, 16 × 0.75 = 12.00, exactly the cap, plus 0.35 = 12.35.
        assertEquals(12.35f, quote(240)!!.data!!.paymentOptions!!.first().total, 0.001f)

        // 300 minutes comes back as a failed resource that carries the server's 400 code.
        val tooLong = quote(300)!!
        assertEquals(Status.ERROR, tooLong.status)
        assertEquals(400, tooLong.error?.code)
    }
}
