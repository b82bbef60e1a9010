package io.parking.core.data.quote

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.api.OffsetDateTimeAdapter
import io.parking.core.data.payments.PaymentOption
import org.threeten.bp.OffsetDateTime
import java.util.Locale

/**
 * A priced parking request: the zone (and space), the time span in the zone's timezone, and the
 * ways it can be paid, the first being the plain one.
 */
data class Quote(
    val id: Long,
    val zoneId: Long,
    val spaceId: Long?,
    @JsonAdapter(OffsetDateTimeAdapter::class) val startTime: OffsetDateTime?,
    @JsonAdapter(OffsetDateTimeAdapter::class) val endTime: OffsetDateTime?,
    val timezone: String?,
    val currency: String,
    val passportIsMerchantOfRecord: Boolean,
    val paymentOptions: List<PaymentOption>?
)

/**
 * How the server prices a quote: QuickPark repeats a past session.
 */
enum class CalculationOption { QuickPark }

/**
 * Positions in a wallet option's flags.
 */
enum class WalletFlagsOrder { RECHARGE_REQUIRED, AUTO_RECHARGE_ENABLED, HAS_FUNDING_SOURCE }

private fun key(name: String) = name.lowercase(Locale.ROOT)

private val WALLET = key(PaymentOption.PaymentOptionKeys.WALLET.name)
private val OFFER = key(PaymentOption.PaymentOptionKeys.OFFER.name)
private val VALIDATION = key(PaymentOption.PaymentOptionKeys.VALIDATION.name)
private val CARD_BRANDS = PaymentOption.PaymentOptionCreditCards.values().map { key(it.name) }

private fun PaymentOption.isWallet() = paymentMethods.contains(WALLET)

private fun PaymentOption.isOffer() = offer != null || paymentMethods.contains(OFFER)

/**
 * Every method the quote takes, wallets and offers included; null when it has no options.
 */
fun getAcceptedPaymentMethods(quote: Quote): List<String>? =
    quote.paymentOptions?.flatMap { it.paymentMethods }?.distinct()

/**
 * The methods that pay the quote directly: card brands, PayPal, Google Pay.
 */
fun getAcceptedPaymentTypes(quote: Quote): List<String> =
    quote.paymentOptions.orEmpty().filter { !it.isWallet() && !it.isOffer() }
        .flatMap { it.paymentMethods }.filter { it != VALIDATION }.distinct()

fun getAcceptedCards(quote: Quote): List<String> = getAcceptedPaymentTypes(quote).filter { it in CARD_BRANDS }

fun getOfferOptions(quote: Quote): List<PaymentOption> = quote.paymentOptions.orEmpty().filter { it.isOffer() }

/**
 * The methods that can buy one of the quote's offers.
 */
fun getAllAcceptedOfferPaymentTypes(quote: Quote): List<String> =
    getOfferOptions(quote).flatMap { it.offerPaymentMethods.orEmpty() }.distinct()

fun getOfferAcceptedCards(quote: Quote): List<String> = getAllAcceptedOfferPaymentTypes(quote).filter { it in CARD_BRANDS }

/**
 * The methods that can buy the offer costing [cost], or null when no offer costs that.
 */
data class OfferPaymentMethods(val paymentMethods: ArrayList<String>)

fun getAcceptedOfferPaymentMethods(quote: Quote, cost: Float): OfferPaymentMethods? =
    getOfferOptions(quote).firstOrNull { it.offerCost == cost }?.let { OfferPaymentMethods(it.offerPaymentMethods ?: arrayListOf()) }

/**
 * The ids of the user's wallets that can pay the quote.
 */
fun getValidWallets(quote: Quote): List<Long> =
    quote.paymentOptions.orEmpty().filter { it.isWallet() }.flatMap { it.walletItems.orEmpty() }.distinct()

fun getWalletFlags(quote: Quote): List<Boolean> =
    quote.paymentOptions.orEmpty().firstOrNull { it.isWallet() }?.walletFlags.orEmpty()

/**
 * True when a validation code covers the whole fee, so nothing is to be paid.
 */
fun isFullyValidated(quote: Quote): Boolean =
    quote.paymentOptions?.firstOrNull()?.let { it.total <= 0f && it.paymentMethods.contains(VALIDATION) } ?: false

/**
 * True when the quote can only be paid from a wallet (an existing one or an offer to buy).
 */
fun isWalletOnly(quote: Quote): Boolean {
    val options = quote.paymentOptions.orEmpty()
    return options.isNotEmpty() && options.all { it.isWallet() || it.isOffer() }
}

/**
 * The quote's wallet options, or null when it has none.
 */
fun Quote.getWalletOption(): List<PaymentOption>? = paymentOptions?.filter { it.isWallet() }?.takeIf { it.isNotEmpty() }
