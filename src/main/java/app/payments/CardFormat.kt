/*
 * Turns Card data into display text and icons for payment screens, and checks expiry strings. The
 * title and icon helpers both look up the card's brand through getBrand. The display name falls
 * back to the masked tail when the card has no name.
 */
package app.payments

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import extensions.normalized
import io.parking.core.data.payments.cards.Card
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

// Card format constant.
const val MASKED_CHAR = '*'

/**
 * Is invalid expiry string
 */
fun isInvalidExpiry(exp: String): Boolean
{
    val parts = exp.split("/").normalized()
    // The expiry is rejected unless exactly two parts remain after splitting on "/" and applying
    // normalized.
    return parts.size != 2
}

/**
 * Card's display name.
 */
fun Card.cardDisplayName(): String
{
    return this.name ?: this.maskedTail()
}

/**
 * Card name and tail.
 */
fun Card.cardTitle(context: Context): String
{
    val brand: CardBrand = getBrand(this)
    val cardDescriptor = this.name ?: context.getString(brand.displayName)
    return "$cardDescriptor - $tail"
}

/**
 * Masked tail number: * 1234
 */
fun Card.maskedTail(): String
{
    return "$MASKED_CHAR $tail"
}

/**
 * Expiry date.
 */
fun Card.formatExpiry(): String
{
    // Day 1 is fixed so any valid month and year form a date, so year 2025 and month 3 print
    // "03/25". LocalDate.of throws for a month outside 1..12.
    return LocalDate.of(this.year, this.month, 1)
        .format(DateTimeFormatter.ofPattern("MM/yy")).toString()
}

/**
 * Card icon.
 */
fun Card.cardIcon(context: Context): Drawable?
{
    val brand: CardBrand = getBrand(this)
    return ContextCompat.getDrawable(context, brand.icon)
}
