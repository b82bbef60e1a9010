// Stand-in for the rate-picker library (not served by any registry): a view with - and + buttons
// that steps through the increments of the rate it is given, shows the selected duration and fee,
// and reports each step, shortcut and limit to its listener.
package ratepicker

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.util.Currency

open class RatePickerView(context: Context) : LinearLayout(context) {

    interface Listener {
        fun onReady() {}
        fun onInteraction() {}
        fun onIncrementChanged(increment: Increment) {}
        fun onMinReached(increment: Increment) {}
        fun onMaxReached(increment: Increment) {}
        fun onShortcutSelected(shortcut: RateModel.ShortcutModel) {}

        // older names: onIncrement as onIncrementChanged, a shortcut stepped onto, a dropped selection
        fun onIncrement(increment: Increment) {}
        fun onShortcutReached(shortcut: RateModel.ShortcutData) {}
        fun onCancelled() {}
    }

    var increments: List<Increment> = emptyList()
        private set
    private var rate: RateModel? = null
    private var index = 0
    private var listener: Listener? = null
    private var logLevel = LogLevel.NONE
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(Button(context).apply { text = "\u2212"; setOnClickListener { step(-1) } })
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply { text = "+"; setOnClickListener { step(1) } })
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows the rate from its selected stop (or none) and tells the listener it is ready. */
    fun setRateState(state: RateState) {
        val dropped = rate != null && index > 0
        rate = state.rateModel
        increments = state.rateModel.increments()
        index = state.selected?.let { s -> increments.indexOfFirst { it.duration == s.duration } }?.coerceAtLeast(0) ?: 0
        show(increments[index].duration, increments[index].fee)
        log("rate with ${increments.size - 1} increments")
        if (dropped) listener?.onCancelled()
        listener?.onReady()
    }

    /** Moves to the stop at [index] without telling the listener. */
    fun scrollToIndex(index: Int) {
        if (index !in increments.indices) return
        this.index = index
        show(increments[index].duration, increments[index].fee)
    }

    /** Moves to the shortcut's duration (or the last stop below it) and shows the shortcut's fee. */
    fun selectShortcut(shortcut: RateModel.ShortcutModel) {
        if (increments.isEmpty()) return
        index = increments.indexOfLast { it.duration <= shortcut.duration }.coerceAtLeast(0)
        show(shortcut.duration, shortcut.amount)
        log("shortcut ${shortcut.name} of ${shortcut.duration} min")
        listener?.onShortcutSelected(shortcut)
    }

    /** Moves to the last stop of at most [minutes] and tells the listener. */
    fun setDurationMinutes(minutes: Long) {
        if (increments.isEmpty()) return
        index = increments.indexOfLast { it.isAvailable && it.duration <= minutes }.coerceAtLeast(0)
        show(increments[index].duration, increments[index].fee)
        listener?.onIncrementChanged(increments[index])
    }

    /** Moves to the first stop after none; [notify]: tell the listener. */
    fun selectInitial(notify: Boolean) {
        if (increments.size < 2 || !increments[1].isAvailable) return
        index = 1
        show(increments[1].duration, increments[1].fee)
        if (notify) listener?.onIncrementChanged(increments[1])
    }

    fun animateIn() {
        alpha = 0f
        translationY = height / 2f
        animate().alpha(1f).translationY(0f).setDuration(300).start()
    }

    private fun step(delta: Int) {
        if (increments.isEmpty()) return
        val current = increments[index]
        val target = index + delta
        listener?.onInteraction()
        when {
            target < 0 -> listener?.onMinReached(current).also { log("min reached") }
            target > increments.lastIndex || !increments[target].isAvailable -> listener?.onMaxReached(current).also { log("max reached") }
            else -> {
                index = target
                val increment = increments[index]
                show(increment.duration, increment.fee)
                log("increment $increment")
                listener?.onIncrementChanged(increment)
                listener?.onIncrement(increment)
                increment.matchingShortcuts.firstOrNull()?.let { listener?.onShortcutReached(RateModel.ShortcutData(it, increment)) }
            }
        }
    }

    private fun show(minutes: Long, fee: Float) {
        val price = try {
            NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(rate?.currency) }.format(fee)
        } catch (e: Exception) {
            String.format("%.2f", fee)
        }
        label.text = if (minutes == 0L) "\u2013" else "${minutes / 60} h ${"%02d".format(minutes % 60)} min\n$price"
    }

    private fun log(message: String) {
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePicker", message)
    }
}

/** The older API of the same picker. */
class RatePicker(context: Context) : RatePickerView(context) {

    interface Listener {
        fun onIncrementChanged(increment: Increment) {}
        fun onMaxReached(increment: Increment) {}
        fun onMinReached(increment: Increment) {}
        fun onShortcutReached(shortcut: ShortcutEvents.Shortcut) {}
        fun onReset() {}
    }

    fun setListener(listener: Listener?) {
        setListener(listener?.let { old ->
            object : RatePickerView.Listener {
                override fun onIncrementChanged(increment: Increment) = old.onIncrementChanged(increment)
                override fun onMaxReached(increment: Increment) = old.onMaxReached(increment)
                override fun onMinReached(increment: Increment) = old.onMinReached(increment)
                override fun onShortcutReached(shortcut: RateModel.ShortcutData) =
                    old.onShortcutReached(ShortcutEvents.Shortcut(shortcut.shortcut, shortcut.increment))
                override fun onCancelled() = old.onReset()
            }
        })
    }

    fun setShortcut(shortcut: RateModel.ShortcutModel) = selectShortcut(shortcut)
}
