/*
 * Shows reload charge options as cards and tracks which amount is selected. The selected amount is
 * a Float matched by equality against each option's value. setSelectedAmount stores it and,
 * through updateSelection, notifies every row whose value matches and the previously selected row,
 * so bind restyles them. bind formats the option's fee with its currency and forwards taps to
 * selectionListener. It paints matching cards with the control colour and zero elevation, and
 * others white with 1dp elevation.
 */
package app.wallet.reload

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.parkgenius.ParkGenius.R

import app.styleable.ViewIds

import io.parking.core.ui.widgets.picker.reloadamount.ReloadAmountPicker.ChargeOption

import app.ui.dialog.CurrencyFormatter

import app.ui.dialog.DiffListAdapter

class ReloadAmountAdapter(private val context: Context) : DiffListAdapter<ChargeOption, ChargeOption>() {
  /**
   * Compared only with ChargeOption.value, never with fee, both in updateSelection and in bind.
   */
  private var selectedAmount: Float? = null
  /**
   * Row of the last match found by updateSelection, kept so the next change can redraw that row
   * once it stops matching.
   */
  private var selectedIndex: Int? = null

  override fun getItemViewType(position: Int): Int {
    return if (currentList.orEmpty().isEmpty()) 0 else 1
  }

  /**
   * Items and contents share the same fee-and-value test, so two options equal in both count as
   * one unchanged row; currency is not compared.
   */
  override fun areItemsTheSame(
    oldItem: ChargeOption,
    newItem: ChargeOption
  ) = oldItem.fee == newItem.fee && oldItem.value == newItem.value

  override fun areContentsTheSame(
    oldItem: ChargeOption,
    newItem: ChargeOption
  ) = oldItem.fee == newItem.fee && oldItem.value == newItem.value

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AmountViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.view_wallet_reload_amount_item, parent, false)

    return AmountViewHolder(view)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // getOrNull skips binding when the list is null or the position is past its end, leaving the
    // holder as it was.
    val reloadAmount = currentList?.getOrNull(position)
    if (reloadAmount != null) {
      (holder as AmountViewHolder).bind(reloadAmount)
    }
  }

  fun getSelectedAmount(): Float? = selectedAmount

  fun setSelectedAmount(amount: Float?) {
    // Setting the same amount again sends no notifications.
    if (amount != selectedAmount) {
      selectedAmount = amount

      updateSelection()
    }
  }

  private fun updateSelection() {
    if (selectedIndex == null) {
      ensureSelectedIndex()
    }

    // Captured before the scan so the row that loses selection can still be redrawn afterward.
    val oldSelectedIndex = selectedIndex

    selectedIndex = null

    currentList?.let { list ->
      list.forEachIndexed { i, amount ->
        if (amount.value == selectedAmount) {
          // Every row with a matching value is redrawn; when several match, the last becomes
          // selectedIndex.
          notifyItemChanged(i)

          selectedIndex = i
        }
      }

      // Example: old index 2 and a new match at 5 redraw rows 5 and 2; if row 2 still matches, it
      // is notified only inside the loop.
      oldSelectedIndex?.let { oldIndex ->
        if (oldIndex != selectedIndex) {
          notifyItemChanged(oldIndex)
        }
      }
    }
  }

  /**
   * Finds the row showing the selected amount, if any.
   */
  private fun ensureSelectedIndex() {
    // indexOfFirst gives -1 when nothing matches, and takeIf turns that into null.
    selectedIndex = currentList?.indexOfFirst { it.value == selectedAmount }?.takeIf { it >= 0 }
  }

  inner class AmountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(reloadAmount: ChargeOption) {
      itemView.findViewById<TextView>(ViewIds.amountText).text =
        CurrencyFormatter.format(reloadAmount.fee, reloadAmount.currency, context)

      itemView.setOnClickListener {
        selectionListener.onAmountSelected(reloadAmount)
      }

      // Selection is decided here from the value rather than from selectedIndex, so every row with
      // a matching value is drawn as selected.
      if (reloadAmount.value == selectedAmount) {
        (itemView as CardView).run {
          setCardBackgroundColor(ContextCompat.getColor(this@ReloadAmountAdapter.context, R.color.colorControlNormal))
          elevation = 0f
        }
      } else {
        (itemView as CardView).run {
          setCardBackgroundColor(Color.WHITE)
          // 1dp converted to pixels for the screen density, giving 2.0 px at density 2.0.
          cardElevation = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            this@ReloadAmountAdapter.context.resources.displayMetrics
          )
        }
      }
    }
  }
}
