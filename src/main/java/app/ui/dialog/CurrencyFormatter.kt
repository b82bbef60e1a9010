package app.ui.dialog

import android.content.Context
import android.util.Patterns
import com.parkgenius.ParkGenius.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Money, duration, time and distance texts in the app's locale, and the checks of typed codes
 * and e-mail addresses.
 */
object CurrencyFormatter {
    private val VALIDATION_CODE = Regex("^[A-Za-z0-9-]{3,32}$")

    /**
     * A validation (promo) code: 3 to 32 letters, digits or dashes.
     */
    fun isValidCode(code: String): Boolean = VALIDATION_CODE.matches(code.trim())

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /**
     * [amount] in [currency] (an ISO code, e.g. "USD" gives "$4.50"); an unknown code is shown
     * after the number.
     */
    fun format(amount: Float, currency: String, context: Context): String {
        val format = NumberFormat.getCurrencyInstance(LocaleHelper.getLocale(context))
        return runCatching { Currency.getInstance(currency.uppercase(Locale.ROOT)) }.getOrNull()
            ?.let { format.currency = it; format.format(amount.toDouble()) }
            ?: String.format(LocaleHelper.getLocale(context), "%.2f %s", amount, currency)
    }

    /**
     * The text with its first letter upper-cased, e.g. a language's display name.
     */
    fun format(text: String): String = capitalized(text)

    fun capitalized(text: String): String = text.replaceFirstChar { it.titlecase(Locale.getDefault()) }

    fun formatPrice(amount: Float, currency: String, context: Context): String = format(amount, currency, context)

    fun formatAmount(amount: Float, currency: String, context: Context): String = format(amount, currency, context)

    fun formatFee(fee: Float, currency: String, context: Context): String = format(fee, currency, context)

    /**
     * A duration of [minutes], e.g. 90 gives "1 hr 30 min", or "1h 30m" when [short].
     */
    fun formatDuration(minutes: Long, context: Context, short: Boolean): String {
        val hours = minutes / 60
        val rest = minutes % 60
        val res = context.resources
        val parts = mutableListOf<String>()
        if (hours > 0) parts += if (short) "${hours}h" else "$hours ${res.getQuantityString(R.plurals.hrStr, hours.toInt())}"
        if (rest > 0 || hours == 0L) parts += if (short) "${rest}m" else "$rest ${res.getQuantityString(R.plurals.minuteStr, rest.toInt())}"
        return parts.joinToString(" ")
    }

    /**
     * The time [minutes] after [start] in [timezone] (the device's when null), e.g. "Until 5:30 PM".
     */
    fun formatUntil(context: Context, minutes: Long, start: OffsetDateTime, timezone: String?): String {
        val zone = timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        val end = start.plusMinutes(minutes).atZoneSameInstant(zone)
        val time = end.format(DateTimeFormatter.ofPattern("h:mm a", LocaleHelper.getLocale(context)))
        return context.getString(R.string.park_until, time)
    }

    /**
     * The duration text and the until-time text of [minutes] from [start].
     */
    fun durationLabels(context: Context, minutes: Long, start: OffsetDateTime, timezone: String?): Pair<String, String> {
        return Pair(formatDuration(minutes, context, false), formatUntil(context, minutes, start, timezone))
    }

    fun formatMetric(distanceMeters: Float): String =
        if (distanceMeters < 1000) "${distanceMeters.toInt()} m" else String.format(Locale.getDefault(), "%.1f km", distanceMeters / 1000)

    fun formatImperial(distanceMeters: Float): String {
        val feet = distanceMeters * 3.28084f
        return if (feet < 1000) "${feet.toInt()} ft" else String.format(Locale.getDefault(), "%.1f mi", distanceMeters / 1609.344f)
    }
}
