package io.parking.core.data.wallet

import io.parking.core.data.payments.cards.Card

/**
 * A prefunded wallet of the user: its balance, the offer it was bought from, the reload amount
 * charged when it runs low (null: no automatic reload) and what funds it (a card, PayPal or a
 * third party such as "googlepay").
 */
data class Wallet(
    val id: Long,
    val balance: Float,
    val rechargeAmount: Float?,
    val offer: Offer,
    val card: Card?,
    val paypal_id: String?,
    val thirdParty: String?
)

/**
 * A wallet on sale: [initialCharge] is what buying it costs and gives, [chargeOptions] the
 * reload amounts (fee paid, value added), and the methods that can pay for it.
 */
data class Offer(
    val id: Long,
    val name: String,
    val currency: String,
    val initialCharge: ChargeOption,
    val chargeOptions: List<ChargeOption>,
    val acceptedCards: List<String>,
    val paymentMethods: List<String>
) {
    data class ChargeOption(val fee: Float, val value: Float)
}

/**
 * A wallet to buy together with a session: the offer, what pays for it (a saved card, or the
 * card type "paypal"/"googlepay" with its token) and, for showing, its title, cost and balance.
 */
data class WalletPurchaseData(
    val cardId: Long?,
    val cardType: String,
    val offerId: Long,
    val title: String,
    val currency: String,
    val balance: Float,
    val cost: Float,
    val type: String,
    val color: Int?,
    val gPayToken: String?
)

/**
 * The methods the wallet's offer takes to fund it.
 */
fun Wallet.getAllAcceptedOfferPaymentTypes(): List<String> = offer.paymentMethods
