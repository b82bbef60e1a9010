/*
 * Handles a quote that arrives in the rate picker state. It logs whether a quote and a rate are
 * present and marks the shared payment model as being on the create-session screen. The quote's
 * accepted payment methods then decide the next step: warn about wallet-only payment, create the
 * session at once, or ask for a card check. Finally it puts the first option's fee on the button,
 * lets touches pass through the duration container and stops the park button's loading state.
 */
package app.parking.entry

import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.checkout.payment.QuoteViewModel
import app.ui.dialog.LocaleHelper
import app.ui.dialog.alertSheet
import com.parkgenius.ParkGenius.R
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.getAcceptedPaymentMethods
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.ui.widgets.LoadingButton
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment
import session.createSession
import session.updateButtonFee

fun EntryFragment.displayQuote(state: RatePickerViewModel.ViewState) {
  analytics.logEvent(
      "create_session_quote_received",
      bundleOf(
          "quote_available" to (state.quote != null),
          "rate_available" to (state.rate != null)
      )
  )

  confirmPaymentSharedViewModel.screen = QuoteViewModel.QuoteScreen.CREATE_SESSION_SCREEN

  state.quote?.also {
    val acceptedPaymentMethods = getAcceptedPaymentMethods(it)
    if (acceptedPaymentMethods != null) {
      // Method keys are compared in lowercase against the enum names.
      val walletAvailable =
          acceptedPaymentMethods.contains(PaymentOption.PaymentOptionKeys.WALLET.name.lowercase())
      // True when at least one credit card type is accepted
      var cardAvailable = false
      // map is used only for its side effect; any accepted card type sets the flag.
      PaymentOption.PaymentOptionCreditCards.values()
          .map {
            cardAvailable = cardAvailable || acceptedPaymentMethods.contains(it.name.lowercase())
          }
      // Checked in order: wallet-only without wallet (alert, then session on Continue);
      // wallet-only with wallet (session); any card (card check); otherwise (session). A null
      // method list skips all four.
      if (isWalletOnly(it) && !walletAvailable) {
        activity?.let { hostActiviy ->
          alertSheet(hostActiviy) {
            val locale = LocaleHelper.getCurrentLanguage()
            // A server message keyed by the current language takes priority; the string resources
            // are the fallback.
            val config = state.appSettings?.prePayParkingZoneMessages?.firstOrNull {
              it.key == locale
            }
            val alertTitle = resources?.getString(R.string.wallet_only_alert_title)
            title = config?.title ?: alertTitle
            val alertBody = resources?.getString(
                R.string.wallet_only_alert_body,
                viewModel.getOperatorName(activity!!)
            )
            body = config?.body ?: alertBody

            items = listOf(
                hostActiviy.getString(R.string.continue_title)
            )

            // Tapping the single Continue item creates the session.
            itemClickListener = { _, _ ->
              createSession(state)
            }

            build().show()
          }
        }
      } else if (isWalletOnly(it) && walletAvailable) {
        createSession(state)
      } else if (cardAvailable) {
        viewModel.requestCardCheck()
      } else {
        createSession(state)
      }
    }
  }

  state.quote?.apply {
    // The fee comes from the first payment option; 0 is shown when the quote has none.
    val firstRate = paymentOptions?.firstOrNull()
    updateButtonFee(firstRate?.total ?: 0f)
  }

  // Returning false leaves touch events unconsumed, so children still receive them.
  view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { _, _ ->
    false
  }

  view?.findViewById<LoadingButton>(R.id.parkButton)?.isLoading = false
}
