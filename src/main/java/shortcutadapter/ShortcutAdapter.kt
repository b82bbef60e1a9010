package shortcutadapter

import android.content.Context
import com.parkgenius.ParkGenius.R
import io.parking.core.data.rate.Rate
import picker.PickerAdapter

/**
 * Shortcut pills ("1 hour"); the one whose duration is the chosen duration is highlighted. The
 * v3 pills also show the fee.
 */
class ShortcutAdapter(private val context: Context, private val showFee: Boolean = false) : PickerAdapter<Rate.Shortcut>() {

    override fun label(item: Rate.Shortcut): CharSequence {
        val name = item.label ?: item.name ?: context.getString(R.string.shortcut_minutes, item.duration)
        return if (showFee) context.getString(R.string.shortcut_with_fee, name, item.parkingFee) else name
    }

    /**
     * Highlights the shortcut of this many minutes, or none.
     */
    fun setDuration(duration: Long) {
        select(items.firstOrNull { it.duration == duration })
    }
}
