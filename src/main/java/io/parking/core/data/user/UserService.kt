package io.parking.core.data.user

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH

interface UserService {

    /** The profile fields to change; null leaves a field as it is. */
    data class UserUpdates(
        val firstName: String? = null,
        val lastName: String? = null,
        val phone: String? = null,
        val email: String? = null
    )

    @GET("v1/users/me")
    fun getUser(): LiveData<ApiResponse<User>>

    @PATCH("v1/users/me")
    fun update(@Body updates: UserUpdates): LiveData<ApiResponse<UserUpdates>>

    /** The card store's token for the signed-in user. */
    @GET("v1/payments/pci/token")
    suspend fun getPCIToken(): Map<String, String>

    @GET("v1/payments/paypal/token")
    fun getPayPalToken(): LiveData<ApiResponse<PayPalToken>>
}
