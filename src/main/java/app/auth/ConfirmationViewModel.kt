/*
 * Backs a verification-code screen: setMethodAndSource fixes where codes go, onInputChanged checks
 * each edit silently and updates valid, and confirm, resendCode and requestVoiceCode pass requests
 * to authClient. Replies are mapped inside Transformations.map, so loading and credentialError
 * change only while the returned LiveData is observed. setMethodAndSource must run before any
 * request, because until then source is empty and method is PHONE.
 */
package app.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException

class ConfirmationViewModel(
    private val maxLength: Int,
    private val minLength: Int,
    private val authClient: AuthClient
) : ViewModel() {
    /**
     * The value is posted rather than set, so it stays null until the main thread handles the
     * post.
     */
    val loading = MutableLiveData<Boolean>().apply { postValue(false) }
    val source: String
        get() = _source
    val dialCode: String?
        get() = _dialCode
    val method: AuthService.Method
        get() = _method

    val credentialError = MutableLiveData<CredentialException?>()

    private val inputValue = MutableLiveData<String>()

    private var _method: AuthService.Method = AuthService.Method.PHONE
    private var _dialCode: String? = null
    private var _source: String = ""

    val valid = MutableLiveData<Boolean>()

    /**
     * Sets the confirmation method and source info.
     */
    fun setMethodAndSource(
        method: AuthService.Method,
        source: String,
        dialCode: String?
    ) {
        // _method and _dialCode are assigned first because formatSource reads them through method
        // and dialCode.
        this._method = method
        this._dialCode = dialCode
        formatSource(source)
    }

    /**
     * Called when the verification code input changes; [newValue] is the current input.
     */
    fun onInputChanged(newValue: String) {
        clearError()
        // Setting value directly needs the main thread, unlike the posted error reset just above.
        this.inputValue.value = newValue
        // The silent check flags no error, so a partial code is only not valid yet.
        valid.value = validateInput(showErrors = false)
    }

    /**
     * Requests a voice call to deliver the confirmation code.
     */
    fun requestVoiceCode(): LiveData<Status> {
        // Unlike resendCode, this leaves any error already shown in place.
        return requestCode(AuthService.Method.VOICE)
    }

    /**
     * Resends the confirmation code.
     */
    fun resendCode(): LiveData<Status> {
        clearError()
        return requestCode(method)
    }

    /**
     * Called when the confirmation action is initiated.
     */
    fun confirm(): LiveData<ConfirmationResult?> {
        // Here errors are shown, so an invalid code posts its exception and the caller gets an
        // AbsentLiveData instead of a request.
        if (!validateInput(showErrors = true)) {
            return AbsentLiveData.create()
        }
        return Transformations.map(authClient.confirm(method, source, inputValue.value!!)) {
            mapConfirmation(it)
        }
    }

    private fun clearError() {
        postError(null)
    }

    /**
     * LOADING yields null, so observers should skip nulls; every other status turns loading off.
     */
    private fun mapConfirmation(resource: Resource<AuthService.ConfirmationResponse>): ConfirmationResult? =
        when (resource.status) {
            Status.LOADING -> {
                loading.postValue(true)
                null
            }
            Status.SUCCESS -> {
                loading.postValue(false)
                // The result is EXISTING only when userExists is exactly true; missing data gives
                // NEW with a null token.
                ConfirmationResult(
                    if (resource.data?.userExists == true) ConfirmationResult.ResultType.EXISTING
                    else ConfirmationResult.ResultType.NEW,
                    resource.data?.token
                )
            }

            Status.ERROR -> {
                loading.postValue(false)
                val code = resource.error?.code
                // The range is inclusive: 400 or 404 give WrongCredentialException, while 405, 500
                // or a missing code give UnknownErrorException.
                if (code != null && code in 400..404) {
                    postError(WrongCredentialException(resource.message))
                } else {
                    postError(UnknownErrorException(resource.message))
                }
                ConfirmationResult(ConfirmationResult.ResultType.ERROR)
            }
        }

    /**
     * The emitted status also drives loading: it is true while LOADING and false for any other
     * status.
     */
    private fun requestCode(method: AuthService.Method): LiveData<Status> =
        Transformations.map(authClient.requestCode(method, source)) {
            if (it.status == Status.LOADING) {
                loading.postValue(true)
            } else {
                loading.postValue(false)
            }
            it.status
        }

    private fun postError(error: CredentialException?) {
        credentialError.postValue(error)
    }

    private fun formatSource(source: String) {
        // Only a PHONE method with a non-null dial code gets a plus sign, so "123" becomes "+123";
        // the dial code itself is not added.
        this._source =
            if (method == AuthService.Method.PHONE &&
                dialCode != null
            ) "+$source" else source
    }

    private fun validateInput(showErrors: Boolean): Boolean {
        return try {
            AuthClient.LocalCredentialValidator.validate(
                inputValue.value ?: "",
                length = if (inputValue.value?.length ?: 0 > minLength) maxLength else minLength
            )
            true
        } catch (e: CredentialException) {
            // A silent check still returns false, so valid can be false while no error is shown.
            if (showErrors) {
                postError(e)
            }
            false
        }
    }

    /**
     * A result generated by a confirmation attempt, which could be successful or
     * resulted in an [Status.ERROR].
     */
    data class ConfirmationResult(
        val type: ResultType,
        val token: String? = null
    ) {
        /**
         * ERROR results never carry a token; only the SUCCESS branch sets one.
         */
        enum class ResultType {
            /** The user is new. */
            NEW,

            /** The user already exists. */
            EXISTING,

            /** An error occurred. */
            ERROR
        }
    }
}
