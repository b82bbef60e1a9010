/*
 * Fills a detail card with one inflated fee row per DetailItem, in list order, replacing whatever
 * rows were there. How a row looks depends on its type. TITLE gives a bold label alone, FEE gives
 * a label and a formatted amount, and TOTAL gives a bold total label with a bold amount.
 */
package io.parking.core.ui.widgets.details

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.styleable.ViewIds
import app.ui.dialog.CurrencyFormatter
import com.parkgenius.ParkGenius.R

/**
 * A card of detail rows: a title, fee rows (label and amount) and a total.
 */
class DetailsView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class ItemType { FEE, TITLE, TOTAL }

    data class Amount(val value: Float, val currency: String)

    /**
     * [data] is the title text for TITLE, a Pair(label, Amount) for FEE and an Amount for TOTAL.
     */
    data class DetailItem(val type: ItemType, val data: Any)

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_details, this, true)
    }

    fun setDetailItems(items: List<DetailItem>) {
        val container = findViewById<LinearLayout>(ViewIds.detailItems)
        // Clearing first makes each call a full redraw, so calling it twice with the same items
        // does not double the rows.
        container.removeAllViews()
        items.forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.view_fee_row, container, false)
            val label = row.findViewById<TextView>(ViewIds.feeLabel)
            val amount = row.findViewById<TextView>(ViewIds.feeAmount)
            when (item.type) {
                ItemType.TITLE -> {
                    label.text = item.data.toString()
                    label.setTypeface(null, Typeface.BOLD)
                    amount.visibility = View.GONE
                }
                ItemType.FEE -> {
                    // FEE data must be a Pair or this cast throws. A second element that is not an
                    // Amount leaves the amount text null, so it shows blank.
                    val (text, value) = item.data as Pair<*, *>
                    label.text = text?.toString()
                    amount.text = (value as? Amount)?.let { CurrencyFormatter.format(it.value, it.currency, context) }
                }
                ItemType.TOTAL -> {
                    label.text = context.getString(R.string.total)
                    // A TOTAL whose data is not an Amount gets a blank amount rather than an
                    // error.
                    amount.text = (item.data as? Amount)?.let { CurrencyFormatter.format(it.value, it.currency, context) }
                    label.setTypeface(null, Typeface.BOLD)
                    amount.setTypeface(null, Typeface.BOLD)
                }
            }
            container.addView(row)
        }
    }
}
