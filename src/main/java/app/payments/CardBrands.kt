package app.payments

import app.payments.CardBrand.AMERICANEXPRESS
import app.payments.CardBrand.AMEX
import app.payments.CardBrand.DISCOVER
import app.payments.CardBrand.MASTERCARD
import app.payments.CardBrand.OTHER
import app.payments.CardBrand.VISA
import io.parking.core.data.payments.cards.Card
import java.util.Locale
import java.util.regex.Pattern

/**
 * Upper-casing with Locale.ROOT turns "visa" into VISA on any device locale; an unknown type is
 * OTHER.
 */
fun getBrand(card: Card): CardBrand =
    CardBrand.values().firstOrNull { it.name == card.type.uppercase(Locale.ROOT) } ?: OTHER

// A brand without a match pattern never matches.
fun detectBrand(cardNumber: String): CardBrand {
    // First match wins; matches() tests the whole string, so " 4111" with a leading space gives
    // OTHER.
    return when {
        MASTERCARD.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> MASTERCARD
        AMEX.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> AMEX
        AMERICANEXPRESS.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> AMERICANEXPRESS
        DISCOVER.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> DISCOVER
        VISA.matchPattern?.let { Pattern.compile(it).matcher(cardNumber).matches() } == true -> VISA
        else -> OTHER
    }
}
