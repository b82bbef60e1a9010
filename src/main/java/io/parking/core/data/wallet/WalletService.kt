/*
 * Declares the wallet endpoints as Retrofit calls that return LiveData of ApiResponse, which the
 * repository wraps into resources. The paths start with a slash, so Retrofit resolves them from
 * the host root and drops any path in the base URL.
 */
package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.session.SessionRepository
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Wallet offers on sale and the user's wallets: buying, funding source and reload amount.
 */
interface WalletService {
    data class WalletUpdate(val payment: SessionRepository.PaymentData, val useConfirmCode: Boolean, val rechargeAmount: Float?)

    /**
     * Here rechargeAmount is not nullable, so a purchase always sends a reload amount, unlike
     * WalletUpdate.
     */
    data class WalletPurchase(val offerId: Long, val payment: SessionRepository.PaymentData, val total: Float, val rechargeAmount: Float)

    @GET("/v1/payments/wallets/offers")
    fun getOffers(): LiveData<ApiResponse<List<Offer>>>

    @GET("/v1/payments/wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>

    @GET("/v1/payments/wallets/{id}")
    fun getWallet(@Path("id") id: Long): LiveData<ApiResponse<Wallet>>

    @PUT("/v1/payments/wallets/{id}")
    fun updateWallet(@Path("id") id: Long, @Body update: WalletUpdate): LiveData<ApiResponse<Wallet>>

    @POST("/v1/payments/wallets")
    fun createWallet(@Body purchase: WalletPurchase): LiveData<ApiResponse<Wallet>>
}
