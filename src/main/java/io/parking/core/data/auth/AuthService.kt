package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * The backend's sign-in API: a verification code sent to an e-mail address or phone, the code's
 * confirmation (which gives a temporary password), and the PIN that turns it into an access token.
 */
interface AuthService {

    enum class Method { PHONE, EMAIL, VOICE }

    data class CodeRequest(val method: String, val value: String)

    data class ConfirmationRequest(val method: String, val value: String, val code: String)

    /**
     * userExists tells whether the address already has an account (and so a PIN); token is the
     * temporary password that the PIN request must carry.
     */
    data class ConfirmationResponse(val userExists: Boolean?, val token: String?)

    data class PinRequest(val method: String, val value: String, val pin: String, val temporaryPassword: String)

    data class TokenResponse(val accessToken: String?)

    @POST("v1/auth/code")
    fun requestCode(@Body request: CodeRequest): LiveData<ApiResponse<Unit>>

    @POST("v1/auth/confirm")
    fun confirm(@Body request: ConfirmationRequest): LiveData<ApiResponse<ConfirmationResponse>>

    @POST("v1/auth/login")
    fun login(@Body request: PinRequest): Call<TokenResponse>

    @POST("v1/auth/pin")
    fun createPin(@Body request: PinRequest): Call<TokenResponse>

    @PUT("v1/auth/pin")
    fun resetPin(@Body request: PinRequest): Call<TokenResponse>

    @POST("v1/auth/logout")
    fun logout(): Call<Unit>
}
