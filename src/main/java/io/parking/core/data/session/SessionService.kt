package io.parking.core.data.session

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.wallet.WalletPurchaseData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The signed-in user's parking sessions: start one from a quote, extend it with a new quote, stop
 * it, mail its receipts.
 */
interface SessionService {
    /**
     * All sessions, or with status "active" only those not yet ended.
     */
    @GET("v1/sessions")
    fun getAll(@Query("status") status: String? = null): LiveData<ApiResponse<List<Session>>>

    @GET("v1/sessions/{id}")
    fun get(@Path("id") id: Long): LiveData<ApiResponse<Session>>

    @POST("v1/sessions")
    fun start(@Body request: StartRequest): LiveData<ApiResponse<Session>>

    @POST("v1/sessions/{id}/extensions")
    fun extend(@Path("id") id: Long, @Body request: ExtensionRequest): LiveData<ApiResponse<Session>>

    @POST("v1/sessions/{id}/stop")
    fun stop(@Path("id") id: Long): LiveData<ApiResponse<StopResponse>>

    /**
     * A merchant's validation code for a running session: the share of the parking fee it covers
     * is paid back.
     */
    @POST("v1/sessions/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body request: ValidationRequest): LiveData<ApiResponse<Session>>

    @POST("v1/sessions/{id}/receipts")
    fun sendReceipts(@Path("id") id: Long): LiveData<ApiResponse<Any>>

    data class StartRequest(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("payment_type") val paymentType: String?,
        @SerializedName("payment_method") val paymentMethod: String?,
        @SerializedName("card_id") val cardId: Long?,
        @SerializedName("wallet_id") val walletId: Long?,
        @SerializedName("wallet_purchase") val walletPurchase: WalletPurchaseData?,
        @SerializedName("gpay_data") val gpayData: String?,
        @SerializedName("validation_code") val validationCode: String?,
        @SerializedName("longitude") val longitude: Double?,
        @SerializedName("latitude") val latitude: Double?
    )

    data class ValidationRequest(@SerializedName("code") val code: String)

    data class ExtensionRequest(
        @SerializedName("quote_id") val quoteId: Long,
        @SerializedName("payment") val payment: ExtensionPayment?
    )

    data class ExtensionPayment(
        @SerializedName("payment_type") val paymentType: String? = null,
        @SerializedName("gpay_data") val gpayData: String? = null,
        @SerializedName("third_party_funding_source") val thirdPartyFundingSource: ThirdPartyFundingSource? = null
    )

    data class ThirdPartyFundingSource(@SerializedName("third_party_card_id") val thirdPartyCardId: String)

    /**
     * The stopped session, its end time set to when it was stopped.
     */
    data class StopResponse(@SerializedName("session") val session: Session)
}
