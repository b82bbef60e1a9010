/*
 * Rebuilds the view on every setFees call: one row per line item, labelled from its type, then a
 * bold total row. Amounts are formatted with CurrencyFormatter when a currency is known.
 */
package io.parking.core.ui.widgets.fees

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.styleable.ViewIds
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R
import io.parking.core.data.lineitem.LineItem

/**
 * A price broken into its lines, then the total, in one currency.
 */
class FeeView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Line types of a wallet purchase.
     */
    enum class FeeType { WALLET_FUNDS, WALLET_BALANCE }

    init {
        orientation = VERTICAL
    }

    fun setFees(currency: String?, items: List<LineItem>?, total: Float) {
        removeAllViews()
        // A null item list still yields the total row, so the view is never left empty after
        // setFees.
        items.orEmpty().forEach { addRow(label(it.type), it.amount, currency, false) }
        addRow(context.getString(R.string.total), total, currency, true)
    }

    /**
     * Type matching ignores case. Known types map to string resources, and any other type is
     * turned into words; for example "LATE_FEE" becomes "late_fee", then "late fee", then "Late
     * fee".
     */
    private fun label(type: String): String = when (type.uppercase()) {
        "PARKING" -> context.getString(R.string.fee_parking)
        "SERVICE_FEE" -> context.getString(R.string.fee_service)
        "VALIDATION", "DISCOUNT" -> context.getString(R.string.discount)
        // The wallet line types are matched by FeeType's enum names; for example "wallet_funds"
        // matches after uppercasing.
        FeeType.WALLET_FUNDS.name -> context.getString(R.string.fee_wallet_funds)
        FeeType.WALLET_BALANCE.name -> context.getString(R.string.fee_wallet_balance)
        else -> type.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    private fun addRow(label: String, amount: Float, currency: String?, isTotal: Boolean) {
        val row = LayoutInflater.from(context).inflate(R.layout.view_fee_row, this, false)
        row.findViewById<TextView>(ViewIds.feeLabel).text = label
        row.findViewById<TextView>(ViewIds.feeAmount).text =
            if (currency == null) String.format("%.2f", amount) else CurrencyFormatter.format(amount, currency, context)
        if (isTotal) {
            row.findViewById<TextView>(ViewIds.feeLabel).setTypeface(null, android.graphics.Typeface.BOLD)
            row.findViewById<TextView>(ViewIds.feeAmount).setTypeface(null, android.graphics.Typeface.BOLD)
        }
        addView(row)
    }
}
