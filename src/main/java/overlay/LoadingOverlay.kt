/*
 * Keeps a FIFO queue of ConfigItems and shows at most one at a time, as a banner view added to the
 * top of the activity's content frame. show takes the next item when no banner is up. The banner's
 * own timer, a tap without an action, or hide for its tag each call next, which removes the banner
 * and shows the following item. dismiss removes the banner alone and leaves the queue waiting for
 * the next show.
 */
package overlay

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R

/**
 * A message banner laid over the top of the activity's content. Messages queue and show one at a
 * time, each for its duration.
 */
class LoadingOverlay(private val activity: Activity) {
    private val queue = ArrayDeque<ConfigItem>()
    /**
     * Non-null exactly while a banner is attached; show and hide use it to tell whether one is up.
     */
    private var banner: View? = null
    private var shownTag: String? = null

    fun withConfigs(vararg configs: ConfigItem?): LoadingOverlay {
        configs.filterNotNull().forEach { queue.addLast(it) }
        return this
    }

    fun showMessage(message: String?) {
        message?.takeIf { it.isNotEmpty() }?.let { withConfigs(ConfigItem.fromMessage(it)).show() }
    }

    fun show() {
        if (banner != null) return
        val item = queue.removeFirstOrNull() ?: return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A non-zero layout is inflated as is, so the message, colours and icon apply only to the
        // plain text banner.
        val text = if (item.layout != 0) LayoutInflater.from(activity).inflate(item.layout, content, false) else TextView(activity).apply {
            text = item.message
            setPadding(48, 48, 48, 48)
            setTextColor(ContextCompat.getColor(activity, item.textColor ?: R.color.overlay_text))
            item.backgroundColorId?.let { setBackgroundResource(it) }
                ?: setBackgroundColor(ContextCompat.getColor(activity, R.color.overlay_background))
            item.iconRes?.let { ContextCompat.getDrawable(activity, it)?.mutate() }?.let { icon ->
                item.accentColor?.let { icon.setTint(ContextCompat.getColor(activity, it)) }
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                compoundDrawablePadding = 32
            }
        }
        text.setOnClickListener { item.action?.invoke(this) ?: next() }
        content.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner = text
        shownTag = item.tag
        // The identity check makes an old timer harmless: once the banner has been tapped away,
        // hidden or dismissed, banner no longer points at this view.
        text.postDelayed({ if (banner === text) next() }, item.duration)
    }

    /** Drops the messages tagged [tag], the one showing included. */
    fun hide(tag: String) {
        queue.removeAll { it.tag == tag }
        if (banner != null && shownTag == tag) next()
    }

    private fun next() {
        dismiss()
        show()
    }

    fun dismiss() {
        banner?.let { (it.parent as? ViewGroup)?.removeView(it) }
        banner = null
    }
}
