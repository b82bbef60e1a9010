package io.parking.core.data.payments

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Exchanges a Google Pay token for a token of the payment card store.
 */
interface PCIPaymentService {
    data class TokenBody(val token: String)

    @POST("/v1/payments/pci/googlepay")
    suspend fun exchangeGooglePayToken(@Body body: TokenBody): TokenBody
}
