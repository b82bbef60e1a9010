package io.parking.core.data.payments

import retrofit2.HttpException

/**
 * The card store's side of a Google Pay payment.
 */
class PCIPaymentRepository(private val service: PCIPaymentService) {

    /**
     * The answer to a token exchange: [data] on success, else [error] and [message].
     */
    data class Response<T>(val data: T?, val error: String?, val message: String?)

    suspend fun getPCITokenAsync(gPayToken: String): Response<PCIPaymentService.TokenBody> =
        try {
            Response(service.exchangeGooglePayToken(PCIPaymentService.TokenBody(gPayToken)), null, null)
        } catch (e: HttpException) {
            Response(null, e.code().toString(), e.response()?.errorBody()?.string() ?: e.message())
        } catch (e: Exception) {
            Response(null, e.javaClass.simpleName, e.message)
        }
}
