package io.parking.core.data.payments.cards

import org.threeten.bp.YearMonth

/**
 * A saved card: its brand ("visa", "mastercard"...), the last digits, the nickname and postcode
 * given, and the expiry month and (four-digit) year.
 */
data class Card(
    val id: Long,
    val type: String,
    val name: String?,
    val tail: String,
    val postalCode: String?,
    val year: Int,
    val month: Int
)

/**
 * True once the expiry month has passed: a card valid to 03/2027 is still valid through March.
 */
fun Card.isExpired(now: YearMonth = YearMonth.now()): Boolean =
    month !in 1..12 || YearMonth.of(year, month).isBefore(now)
