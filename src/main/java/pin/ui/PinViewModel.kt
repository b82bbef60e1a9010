package pin.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.MismatchedInputException
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The PIN screen's state: the mode, the PIN typed so far, the first PIN of a create or reset (the
 * one to type again), and the outcome of signing in with it.
 */
class PinViewModel(private val authClient: AuthClient, private val pinLength: Int) : ViewModel() {

    /** Stored in the screen's arguments by ordinal. */
    enum class PinMode { Enter, Create, ConfirmRegister, Reset, ConfirmReset }

    val mode = MutableLiveData<PinMode>()
    val loading = MutableLiveData<Boolean>()

    private val _error = MutableLiveData<Exception?>()
    val error: LiveData<Exception?> = _error

    private val _inputValidated = MutableLiveData<Boolean>()
    val inputValidated: LiveData<Boolean> = _inputValidated

    private val _authenticated = MutableLiveData<Boolean>()
    val authenticated: LiveData<Boolean> = _authenticated

    private val _confirmPin = MutableLiveData<String?>()
    val confirmPin: LiveData<String?> = _confirmPin

    private var pin = ""
    private var request: Disposable? = null

    /**
     * Each change of the typed PIN. In Create and Reset it is also the PIN to be confirmed; typing
     * again clears the last error, and a PIN of full length counts as validated.
     */
    fun setPin(pin: String) {
        this.pin = pin
        if (mode.value == PinMode.Create || mode.value == PinMode.Reset) _confirmPin.value = pin
        if (pin.isNotEmpty()) _error.value = null
        setInputValidated(pin.length == pinLength)
    }

    /**
     * Asked with true on an explicit submit: a PIN of the wrong length then shows invalid_pin. The
     * value is only set when it changes, so a submit does not trigger a second automatic one.
     */
    fun setInputValidated(validate: Boolean) {
        val valid = validate && try {
            AuthClient.LocalCredentialValidator.validate(pin, pinLength)
            true
        } catch (e: CredentialException) {
            _error.value = e
            false
        }
        if (_inputValidated.value != valid) _inputValidated.value = valid
    }

    fun setConfirmPin(pin: String?) {
        _confirmPin.value = pin
    }

    fun login(method: Method, value: String, tempPassword: String?) {
        signIn(authClient.authenticate(method, value, pin, tempPassword ?: ""))
    }

    fun confirmRegister(method: Method, value: String, tempPassword: String?) {
        if (confirmed()) signIn(authClient.createPin(method, value, pin, tempPassword ?: ""))
    }

    fun confirmReset(method: Method, value: String, tempPassword: String?) {
        if (confirmed()) signIn(authClient.resetPin(method, value, pin, tempPassword ?: ""))
    }

    /** The PIN typed again must be the first one; otherwise pin_match_error. */
    private fun confirmed(): Boolean {
        if (pin == _confirmPin.value) return true
        _error.value = MismatchedInputException()
        return false
    }

    private fun signIn(call: Completable) {
        request?.dispose()
        loading.value = true
        request = call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading.value = false
                _authenticated.value = true
            }, {
                loading.value = false
                _error.value = it as? Exception ?: Exception(it)
            })
    }

    override fun onCleared() {
        request?.dispose()
    }
}
