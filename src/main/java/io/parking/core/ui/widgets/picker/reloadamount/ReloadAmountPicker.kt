/*
 * Wraps the picker base with a ReloadAmountAdapter over ChargeOption items, and attaches that
 * adapter and the shared item animator to the inner RecyclerView at construction. Setting
 * rechargeAmount stores the value and forwards it to the adapter, so the adapter's selected amount
 * follows the property.
 */
package io.parking.core.ui.widgets.picker.reloadamount

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import animators.PickerItemAnimators
import picker.PickerContracts
import app.wallet.reload.ReloadAmountAdapter
import app.styleable.ViewIds

class ReloadAmountPicker(context: Context, attrs: AttributeSet): PickerContracts<ReloadAmountPicker.ChargeOption, ReloadAmountAdapter, PickerContracts.AmountPickerListener<ReloadAmountPicker.ChargeOption>>(context, attrs) {

    init {
        adapter = ReloadAmountAdapter(this.context)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recyclerView).itemAnimator = PickerItemAnimators.create()
    }

    /**
     * Null is forwarded to the adapter too, and the setter runs on every assignment, even when the
     * same value is set again.
     */
    var rechargeAmount: Float? = null
        set(value) {
            field = value
            adapter?.setSelectedAmount(value)
        }

    /**
     * Names the list of amounts for accessibility.
     */
    fun setTitle(title: String) {
        findViewById<RecyclerView>(ViewIds.recyclerView).contentDescription = title
    }

    data class ChargeOption(

        val fee: Float,

        val value: Float,

        val currency: String,
    )
}
