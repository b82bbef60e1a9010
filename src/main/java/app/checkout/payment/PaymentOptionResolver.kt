/*
 * Picks the payment menu action from four flags by trying branches top to bottom, so the first
 * match wins. With card payments and wallet both on, an empty card list gives ADD_CARD and
 * otherwise SHOW_OPTIONS. With only the wallet on, it gives SHOW_ERROR or ADD_WALLET. With only
 * card payments on, payPalEnabled chooses between ADD_CARD and ADD_CARD_PAYPAL.
 */
package app.checkout.payment

import logging.Logger

fun resolve(
    isCreditCardsEmpty: Boolean,
    walletEnabled: Boolean,
    payPalEnabled: Boolean,
    creditCardPaymentsEnabled: Boolean
): PaymentListController.PaymentMenuAction {
    val action = when {
        creditCardPaymentsEnabled && walletEnabled -> {
            when (isCreditCardsEmpty) {
                true -> PaymentListController.PaymentMenuAction.ADD_CARD
                false -> PaymentListController.PaymentMenuAction.SHOW_OPTIONS
            }
        }
        // payPalEnabled is never read while the wallet is on. For example, cards off, wallet on
        // and no cards gives SHOW_ERROR, whatever PayPal says.
        creditCardPaymentsEnabled.not() && walletEnabled -> {
            when (isCreditCardsEmpty) {
                true -> PaymentListController.PaymentMenuAction.SHOW_ERROR
                false -> PaymentListController.PaymentMenuAction.ADD_WALLET
            }
        }
        creditCardPaymentsEnabled && walletEnabled.not() && payPalEnabled.not() ->
            PaymentListController.PaymentMenuAction.ADD_CARD
        creditCardPaymentsEnabled && walletEnabled.not() && payPalEnabled ->
            PaymentListController.PaymentMenuAction.ADD_CARD_PAYPAL
        else -> {
            // Only reached when card payments and wallet are both off, since every other flag
            // combination matches a branch above.
            Logger.error("Showing error for undefined state")
            PaymentListController.PaymentMenuAction.SHOW_ERROR
        }
    }
    return action
}
