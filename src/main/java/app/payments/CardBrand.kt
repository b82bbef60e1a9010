/*
 * Enumerates the payment brands with a display string, an icon and, for some card brands, a prefix
 * expression and a digit grouping; Gson maps the lower-case serialized names onto the annotated
 * constants.
 */
package app.payments

import com.google.gson.annotations.SerializedName
import com.parkgenius.ParkGenius.R

enum class CardBrand(
    val displayName: Int,
    val icon: Int,
    val matchPattern: String?,
    val formatPattern: String?
) {
    @SerializedName("amex")
    AMEX(R.string.american_express, R.drawable.ic_amex, "^3[47].*", "#### ###### #####"),
    /**
     * Has the same resources and patterns as AMEX but no serialized name, so Gson maps only the
     * exact name AMERICANEXPRESS to it.
     */
    AMERICANEXPRESS(R.string.american_express, R.drawable.ic_amex, "^3[47].*", "#### ###### #####"),
    @SerializedName("visa")
    VISA(R.string.visa, R.drawable.ic_visa, "^4.*", "#### #### #### ####"),
    @SerializedName("mastercard")
    MASTERCARD(R.string.mastercard, R.drawable.ic_mc, "^(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01]).*", "#### #### #### ####"),
    @SerializedName("paypal")
    PAYPAL(R.string.paypal, R.drawable.ic_paypal, null, null),
    OTHER(R.string.credit_card, R.drawable.ic_credit_card, null, null),
    @SerializedName("discover")
    DISCOVER(R.string.discover, R.drawable.ic_discover, "(^6011|^65).*", "#### #### #### ####"),
    DINERS(R.string.diners_club, R.drawable.ic_credit_card, null, "#### #### #### ####"),
    @SerializedName("googlepay")
    GOOGLEPAY(R.string.google_pay, R.drawable.ic_gpay, null, null),
    @SerializedName("applepay")
    APPLEPAY(R.string.apple_pay, R.drawable.ic_credit_card, null, null)
}
