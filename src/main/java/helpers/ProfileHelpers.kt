/*
 * Small helpers for the profile screens: a rounded badge that shows a country code, an e-mail
 * check, and a way to make one piece of a text clickable. flagDrawable reads the badge colors and
 * the screen density from the context and passes them to the private FlagDrawable. FlagDrawable
 * scales its corner radius and default size by that density, and sizes its text from whatever
 * bounds it is given.
 */
package helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import androidx.core.content.ContextCompat
import com.parkgenius.ParkGenius.R
import java.util.Locale

/**
 * A country's flag as a badge with its code, e.g. "US", for the phone country buttons.
 */
fun flagDrawable(context: Context, iso: String?): Drawable = FlagDrawable(
    iso.orEmpty().uppercase(Locale.ROOT),
    ContextCompat.getColor(context, R.color.flag_background),
    ContextCompat.getColor(context, R.color.flag_text),
    context.resources.displayMetrics.density
)

/**
 * Uses the platform EMAIL_ADDRESS pattern with matches(), so the whole string must be an address;
 * an address with text around it fails.
 */
fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * The text with its first [tag] made a link that runs [onClick]; unchanged when tag is not in it.
 */
fun linkify(text: String, tag: String, onClick: () -> Unit): CharSequence {
    // An empty tag counts as absent, because indexOf("") would return 0. For example, "Read the
    // terms" with tag "terms" gives start 9 and a span over 9..14.
    val start = if (tag.isEmpty()) -1 else text.indexOf(tag)
    if (start < 0) return text
    return SpannableString(text).apply {
        setSpan(object : ClickableSpan() {
            // The call takes no argument, so it resolves to the outer onClick parameter and not to
            // this override, which needs a View.
            override fun onClick(widget: View) = onClick()
        }, start, start + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

private class FlagDrawable(private val code: String, background: Int, text: Int, private val density: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = text
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    override fun draw(canvas: Canvas) {
        val box = RectF(bounds)
        // The 3dp corner radius is scaled to pixels by density.
        canvas.drawRoundRect(box, 3 * density, 3 * density, fill)
        // The text is half the box height, so a 44px-high badge gets 22px text.
        label.textSize = box.height() * 0.5f
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline to where the glyphs sit centered on the box.
        canvas.drawText(code, box.centerX(), box.centerY() - (label.ascent() + label.descent()) / 2, label)
    }

    /**
     * 32×22 dp, which is 64×44 px at density 2.
     */
    override fun getIntrinsicWidth() = (32 * density).toInt()

    override fun getIntrinsicHeight() = (22 * density).toInt()

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        label.alpha = alpha
    }

    /**
     * Only the background takes the filter; the code keeps its own color.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
