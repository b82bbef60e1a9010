package io.parking.core.data.lineitem

/**
 * One line of a price: its kind (e.g. "PARKING", "SERVICE_FEE", "WALLET_FUNDS") and amount.
 */
data class LineItem(val type: String, val amount: Float)
