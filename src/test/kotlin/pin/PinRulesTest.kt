/*
 * Checks PinViewModel's PIN rules under Robolectric, against a backend that AppDriver starts
 * before each test and stops after it. One view model per test reaches that backend through
 * Retrofit, with Gson and a LiveData call adapter, and keeps tokens in shared preferences. Each
 * test sets the mode, then the PIN, then triggers validation or a login call. It then reads the
 * error, inputValidated or authenticated LiveData, waiting through AppDriver.idleUntil when a
 * network reply is needed.
 */
package pin

import app.AppDriver
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.AuthService.Method.EMAIL
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.auth.WrongCredentialException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pin.ui.PinViewModel
import pin.ui.PinViewModel.PinMode
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The PIN rules behind the PIN screen: four digits, the confirmation must match, and the backend
 * stand-in refuses a wrong PIN.
 */
@RunWith(RobolectricTestRunner::class)
class PinRulesTest {
    @Before fun start() { AppDriver.startBackend() }

    @After fun stop() { AppDriver.stopBackend() }

    /**
     * Built lazily on first use inside a test, after start() has run, so the Retrofit base URL
     * points at a live backend.
     */
    private val viewModel by lazy {
        val retrofit = Retrofit.Builder().baseUrl(AppDriver.BASE)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()
        val tokens = TokenClient(RuntimeEnvironment.getApplication().getSharedPreferences("pin_rules", 0))
        // The 4 passed here is the desired length that shortPinIsInvalid expects back in
        // InvalidInputException.
        PinViewModel(AuthClient(retrofit.create(AuthService::class.java), tokens), 4)
    }

    @Test fun shortPinIsInvalid() {
        viewModel.mode.value = PinMode.Create
        viewModel.setPin("12")
        // Asking for validation of a two-digit PIN leaves inputValidated false and sets the length
        // error.
        viewModel.setInputValidated(true)
        assertFalse(viewModel.inputValidated.value!!)
        assertEquals(4, (viewModel.error.value as InvalidInputException).desiredLength)
    }

    @Test fun confirmationMustMatch() {
        viewModel.mode.value = PinMode.Create
        viewModel.setPin("1234")
        assertTrue(viewModel.inputValidated.value!!)
        viewModel.mode.value = PinMode.ConfirmRegister
        viewModel.setPin("4321")
        // The assertion follows without any idleUntil wait, so the mismatch error must be set
        // synchronously.
        viewModel.confirmRegister(EMAIL, "new.parker@example.com", "unused")
        assertTrue(viewModel.error.value is MismatchedInputException)
    }

    @Test fun wrongPinIsRefusedAndRightOneSignsIn() {
        val email = "known.parker@example.com"
        // Registers the account first: request a code, confirm it to get a token, then set PIN
        // 1234 with that token.
        AppDriver.post("v1/auth/code", """{"method":"EMAIL","value":"$email"}""")
        val code = AppDriver.codeFor(email)
        val token = Regex("\"token\":\"([^\"]+)\"").find(AppDriver.post("v1/auth/confirm", """{"method":"EMAIL","value":"$email","code":"$code"}"""))!!.groupValues[1]
        AppDriver.post("v1/auth/pin", """{"method":"EMAIL","value":"$email","pin":"1234","temporaryPassword":"$token"}""")
        viewModel.mode.value = PinMode.Enter
        viewModel.setPin("9999")
        viewModel.login(EMAIL, email, token)
        // Waits for the asynchronous login reply before checking which error arrived.
        assertTrue(AppDriver.idleUntil { viewModel.error.value != null })
        assertTrue(viewModel.error.value is WrongCredentialException)
        // The same view model retries with the registered PIN and must end authenticated.
        viewModel.setPin("1234")
        viewModel.login(EMAIL, email, token)
        assertTrue(AppDriver.idleUntil { viewModel.authenticated.value == true })
    }
}
