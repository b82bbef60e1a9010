package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call

/**
 * Signs the user in and out: verification codes, their confirmation, and the PIN requests that
 * give the access token kept by [TokenClient].
 */
class AuthClient(private val authService: AuthService, private val tokenClient: TokenClient) {

    object LocalCredentialValidator {
        /** Throws [InvalidInputException] unless [value] is [length] digits. */
        fun validate(value: String, length: Int) {
            if (value.length != length || !value.all { it.isDigit() }) throw InvalidInputException(length)
        }
    }

    fun isLoggedIn(): Flowable<Boolean> = tokenClient.tokens().map { it.isNotEmpty() }.distinctUntilChanged()

    /** Sends the first verification code to [value]. */
    fun requestInitialToken(method: AuthService.Method, value: String): LiveData<Resource<Unit>> = requestCode(method, value)

    /** Sends a verification code again, by [method] (VOICE: a call to the phone). */
    fun requestCode(method: AuthService.Method, source: String): LiveData<Resource<Unit>> =
        asResource(authService.requestCode(AuthService.CodeRequest(method.name, source)))

    fun confirm(method: AuthService.Method, source: String, code: String): LiveData<Resource<AuthService.ConfirmationResponse>> =
        asResource(authService.confirm(AuthService.ConfirmationRequest(method.name, source, code)))

    /** Signs in with the PIN and the temporary password of a confirmed code. */
    fun authenticate(method: AuthService.Method, value: String, pin: String, tempPassword: String): Completable =
        signIn(authService.login(AuthService.PinRequest(method.name, value, pin, tempPassword)))

    /** Sets the PIN of a new account and signs in. */
    fun createPin(method: AuthService.Method, value: String, pin: String, tempPassword: String): Completable =
        signIn(authService.createPin(AuthService.PinRequest(method.name, value, pin, tempPassword)))

    /** Replaces the PIN of an account and signs in. */
    fun resetPin(method: AuthService.Method, value: String, pin: String, tempPassword: String): Completable =
        signIn(authService.resetPin(AuthService.PinRequest(method.name, value, pin, tempPassword)))

    fun logout() {
        val call = authService.logout()
        Completable.fromAction { call.execute() }.subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
        tokenClient.token = ""
    }

    /**
     * Refusals (HTTP 400 to 404) fail with [WrongCredentialException], anything else with
     * [UnknownErrorException]; both carry the server's message.
     */
    private fun signIn(call: Call<AuthService.TokenResponse>): Completable = Completable.fromAction {
        val response = try {
            call.execute()
        } catch (e: Exception) {
            throw UnknownErrorException(e.message)
        }
        val token = response.body()?.accessToken
        if (response.isSuccessful && !token.isNullOrEmpty()) {
            tokenClient.token = token
        } else {
            val message = (ApiResponse.create(response) as? ApiErrorResponse)?.errorMessage?.let(::serverMessage)
            if (response.code() in 400..404) throw WrongCredentialException(message)
            throw UnknownErrorException(message)
        }
    }

    private fun <T> asResource(source: LiveData<ApiResponse<T>>): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        result.value = Resource.loading(null)
        result.addSource(source) { response ->
            result.removeSource(source)
            result.value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body)
                is ApiEmptyResponse -> Resource.success(null)
                is ApiErrorResponse -> Resource.error(serverMessage(response.errorMessage), null, Resource.Error(response.code))
            }
        }
        return result
    }

    /** The "message" of a JSON error body, or the body as it is. */
    private fun serverMessage(body: String): String =
        Regex("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)?.groupValues?.get(1) ?: body
}
