/*
 * Builds Google Pay API version 2.0 request JSON for card payments only. A ReadyToPay request
 * lists the allowed card method, and a PaymentData request also adds the final price, country and
 * currency. The setters change the builder's fields and build reads them, so they must be called
 * before build. gPayRequest wraps this and returns null when build throws.
 */
package util

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two Google Pay requests: whether the user can pay, and the payment itself.
 */
enum class GooglePayRequestType { ReadyToPay, PaymentData }

/**
 * Builds the JSON of a Google Pay request for card payments.
 */
class GooglePayRequestBuilder(private val type: GooglePayRequestType) {
    /**
     * Setter input is uppercased, so "visa" is sent as "VISA".
     */
    private var cardNetworks = listOf("AMEX", "DISCOVER", "MASTERCARD", "VISA")
    private var priceCents = "0"
    private var countryCode = "US"
    private var currencyCode = "USD"

    fun setAllowedCardNetworks(networks: List<String>) {
        cardNetworks = networks.map { it.uppercase() }
    }

    /**
     * The value is parsed only in build, where a non-numeric string throws.
     */
    fun setPriceCents(cents: String) {
        priceCents = cents
    }

    fun setCountryCode(code: String) {
        countryCode = code
    }

    fun setCurrencyCode(code: String) {
        currencyCode = code
    }

    fun build(): JSONObject {
        val card = JSONObject()
            .put("type", "CARD")
            .put("parameters", JSONObject()
                .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
                .put("allowedCardNetworks", JSONArray(cardNetworks)))
        val request = JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", JSONArray().put(card))
        // ReadyToPay requests carry no transactionInfo, so the price fields are ignored for them.
        if (type == GooglePayRequestType.PaymentData) {
            request.put("transactionInfo", JSONObject()
                .put("totalPriceStatus", "FINAL")
                .put("totalPrice", (priceCents.toLong() / 100.0).toString())
                .put("countryCode", countryCode)
                .put("currencyCode", currencyCode))
        }
        return request
    }

    companion object {
        fun createPaymentsClient(activity: Activity): PaymentsClient =
            Wallet.getPaymentsClient(activity, Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build())
    }
}

/**
 * The request of [type] as set up by [setup], or null where it cannot be built.
 */
fun gPayRequest(type: GooglePayRequestType, setup: GooglePayRequestBuilder.() -> Unit): JSONObject? =
    runCatching { GooglePayRequestBuilder(type).apply(setup).build() }.getOrNull()
