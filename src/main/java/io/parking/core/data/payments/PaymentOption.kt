package io.parking.core.data.payments

import io.parking.core.data.lineitem.LineItem

/**
 * One way to pay a quote: the payment methods it takes (card brands, "paypal", "googlepay", or
 * "wallet", "offer", "validation"), its fee lines and total. A wallet option lists the user's
 * wallets that can pay it and their flags (see WalletFlagsOrder); an offer option is a prefunded
 * wallet to buy, with its cost, the balance it gives and the methods that can buy it.
 */
data class PaymentOption(
    val paymentMethods: ArrayList<String>,
    val items: List<LineItem>?,
    val total: Float,
    val adjustments: Float,
    val walletItems: List<Long>?,
    val walletFlags: List<Boolean>?,
    val offer: Offer?,
    val offerCost: Float,
    val offerBalance: Float?,
    val offerPaymentMethods: ArrayList<String>?
) {
    data class Offer(val id: Long, val name: String?)

    enum class PaymentMethodTypes { GOOGLEPAY, PAYPAL, CREDIT_CARD }

    enum class PaymentOptionCreditCards { VISA, MASTERCARD, AMEX, DISCOVER }

    enum class PaymentOptionKeys { OFFER, WALLET, VALIDATION }
}
