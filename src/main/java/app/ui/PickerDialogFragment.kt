/*
 * Builds a counter screen with decrement and increment buttons and a tappable value that opens a
 * dialog holding a NumberPicker. createView reads the bundle written by create, builds the
 * picker's display strings from min to max in step increments, and prepares the dialog;
 * onViewCreated then wires the buttons and observes currentValue. Each change to currentValue goes
 * through bindValue, which refreshes the counter text, the dialog title, the button states and the
 * picker position. Button and dialog results are clamped to rangeMin..rangeMax, while
 * highestSelected and decrementedValue hand observers the unclamped attempts.
 */
package app.ui

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.MutableLiveData
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import com.parkgenius.ParkGenius.R
import app.styleable.ViewIds
import java.util.Locale

/**
 * Used to create a numbers selector for a given range
 */
class PickerDialogFragment(args: Bundle) : PaymentScreenController(args) {

  companion object {
    /**
     * The bundle keys written here are the ones createView reads back; min and max fix only the
     * picker's display list, separate from the clamping range later given to setRange.
     */
    fun create(title: String, step: Int, min: Int, max: Int): PickerDialogFragment {
      val bundle = Bundle()
      bundle.putString("TITLE", title.capitalize(Locale.ROOT))
      bundle.putInt("STEP", step)
      bundle.putInt("NUMBER_PICKER_MIN_VALUE", min)
      bundle.putInt("NUMBER_PICKER_MAX_VALUE", max)
      return PickerDialogFragment(bundle)
    }
  }

  /**
   * Starts at 0, and since rangeMin and rangeMax are also 0 until setRange is called, any button
   * press before then clamps back to 0.
   */
  private val currentValue = MutableLiveData<Int>(0)

  fun getHighestSelected() = highestSelected

  private val highestSelected = MutableLiveData<Int>(0)

  fun getDecrementedValue() = decrementedValue

  private val decrementedValue = MutableLiveData<Int>(0)
  private var rangeMin: Int = 0
  private var rangeMax: Int = 0
  private lateinit var dialogNumberPicker: AlertDialog
  private var checkMinimum = true
  private lateinit var dialogView: View
  private lateinit var dialogViewTitle: View
  fun getCurrentValue() = currentValue
  private var step: Int = 1
  private var title: String = ""

  /**
   * Uses the step field as its stride, so it must run after step is read from the bundle; a step
   * of zero or less makes the progression throw. Example: 5.createDisplayValues(20) with step 5
   * gives "5","10","15","20", while 5..18 ends at "15".
   */
  private fun Int.createDisplayValues(max: Int): Array<String> {
    val array = ArrayList<String>()
    for (i in this..max step step) {
      array.add(i.toString())
    }

    return array.toTypedArray()
  }

  /**
   * The picker index is found by looking up the value's string among the displayed values, so a
   * value missing from that list gives an index of -1.
   */
  private fun bindValue(i: Int, view: View) {
    view.findViewById<TextView>(ViewIds.counterValue).text = i.toString()
    dialogViewTitle.findViewById<TextView>(ViewIds.pickerSelection).text = "$i ${title.lowercase()}"
    updateButtonStates()
    if (dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).displayedValues == null) {
      return
    }
    dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).value =
      dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).displayedValues.indexOf(i.toString())
    dialogViewTitle.findViewById<TextView>(ViewIds.pickerSelection).text = "$i ${title.lowercase()}"
  }

  /**
   * When false, the decrement button stays enabled even at rangeMin, though presses still clamp to
   * rangeMin.
   */
  fun setCheckMinimum(checkMinimum: Boolean) {
    this.checkMinimum = checkMinimum
  }

  /**
   * [min] and [max] are included
   */
  fun setRange(min: Int, max: Int) {
    this.rangeMin = min
    this.rangeMax = max
    updateButtonStates()
    // postValue delivers the clamped value later on the main thread, so observers and bindValue
    // see it after this call returns. Example: a current 12 with range 0..10 becomes 10.
    this.currentValue.value?.let { i ->
      val coerced = i.coerceIn(rangeMin, rangeMax)
      if (i != coerced) {
        this.currentValue.postValue(coerced)
      }
    }
  }

  /**
   * Reads the screen's view, which is null before it is created, so earlier calls change nothing.
   * With checkMinimum true, a current value of 0 and rangeMin 0, decrement is disabled and dimmed
   * to half alpha.
   */
  private fun updateButtonStates() {
    val decrementCount = if (checkMinimum) (currentValue.value ?: 0) > rangeMin else true
    val incrementCount = (currentValue.value ?: 0) < rangeMax

    view?.findViewById<CardView>(ViewIds.decrementButton)?.isEnabled = decrementCount
    view?.findViewById<CardView>(ViewIds.decrementButton)?.setAlpha(if (decrementCount) 1F else 0.5F)
    view?.findViewById<CardView>(ViewIds.incrementButton)?.isEnabled = incrementCount
    view?.findViewById<CardView>(ViewIds.incrementButton)?.setAlpha(if (!incrementCount) 0.5F else 1F)
  }

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)
    currentValue.observe(this) {
      bindValue(it, view)
    }
    view.findViewById<TextView>(ViewIds.counterTitle).text = title
    view.findViewById<CardView>(ViewIds.decrementButton).setOnClickListener {
      val value = currentValue.value
      value?.let { i ->
        val actualValue = i - step
        currentValue.value = actualValue.coerceIn(rangeMin, rangeMax)
        decrementedValue.postValue(actualValue)
      }
    }
    view.findViewById<CardView>(ViewIds.incrementButton).setOnClickListener {
      val value = currentValue.value
      value?.let { i ->
        val actualValue = i + step
        currentValue.value = actualValue.coerceIn(rangeMin, rangeMax)
        // highestSelected fires when the unclamped result meets or passes rangeMax; with rangeMax
        // 10, current 8 and step 5 it gets 13 while the counter shows 10.
        if (actualValue >= rangeMax) {
          highestSelected.value = actualValue
        }
      }
    }

    view.findViewById<TextView>(ViewIds.counterValue).setOnClickListener {
      dialogNumberPicker.show()
    }
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    step = args.getInt("STEP")
    title = args.getString("TITLE") ?: ""
    dialogView = inflater.inflate(R.layout.view_dialog_picker, null)
    dialogViewTitle = inflater.inflate(R.layout.view_dialog_picker_title, null)
    dialogViewTitle.findViewById<TextView>(ViewIds.pickerTitle).text = title
    val displayValues = args.getInt("NUMBER_PICKER_MIN_VALUE")
      .createDisplayValues(args.getInt("NUMBER_PICKER_MAX_VALUE"))
    dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).minValue = 0
    dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).maxValue = displayValues.size - 1
    dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).displayedValues = displayValues

    dialogNumberPicker =
      AlertDialog.Builder(activity as AppCompatActivity).setCustomTitle(dialogViewTitle).setView(dialogView).create()
    // Cancelling the dialog commits the picker's choice by parsing the displayed string at the
    // picker index back to an Int. Unlike the increment button, highestSelected is set only when
    // the choice strictly exceeds rangeMax.
    dialogNumberPicker.setOnCancelListener {
      val index = dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).value
      val selected = dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).displayedValues[index]
      val asInt = selected.toInt()
      if (asInt > rangeMax) {
        highestSelected.value = asInt
      }
      currentValue.value = asInt.coerceIn(rangeMin, rangeMax)
    }
    // Updates only the dialog title while scrolling; currentValue changes when the dialog is
    // cancelled.
    dialogView.findViewById<NumberPicker>(ViewIds.numberPicker).setOnValueChangedListener { picker, oldVal, newVal ->
      dialogViewTitle.findViewById<TextView>(ViewIds.pickerSelection).text =
        "${picker.displayedValues[newVal]} ${title.lowercase()}"
    }
    // The dialog views are inflated without a parent because the AlertDialog hosts them; the
    // counter layout returned here is the screen's own view.
    return inflater.inflate(R.layout.view_counter, container, false)
  }
}
