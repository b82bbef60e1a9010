/*
 * Pairs each payment failure with a fixed English errorType text and the string resource id of the
 * message shown to the user.
 */
package errors

import com.parkgenius.ParkGenius.R

object AppErrors {
    enum class PaymentError(val errorType: String, val errorString: Int) {
        AUTO_RECHARGE("Auto recharge disabled", R.string.error_payment_auto_recharge_disabled),
        CARD_DECLINED("Card declined", R.string.error_payment_card_declined),
        DUPLICATE_TRANSACTION("Duplicate transaction", R.string.error_payment_duplicate_transaction),
        INVALID_CARD_ADDRESS("Invalid card address", R.string.error_payment_invalid_card_address),
        INVALID_EXPIRATION_DATE("Invalid card expiration date", R.string.error_payment_invalid_card_expiration_date),
        INVALID_CARD_NUMBER("Invalid card number", R.string.error_payment_invalid_card_number),
        INVALID_CARD_TYPE("Invalid card type", R.string.error_payment_invalid_card_type),
        QUOTE_EXPIRED("Quote Expired", R.string.error_payment_quote_expired),
        REPARK_LOCKOUT("Repark lockout", R.string.error_payment_repark_lockout),
        /**
         * This is the one entry with no errorType text, and it carries the general failure
         * message.
         */
        PAYMENT_FAILED("", R.string.error_payment_failed)
    }
}
