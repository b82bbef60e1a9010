/*
 * Implements DateFormatter and holds a shared English-locale timestamp pattern with a numeric zone
 * offset.
 */
package util

import java.text.SimpleDateFormat
import java.util.Locale

class TimestampFormatter(private val timeProvider: TimeProvider) : DateFormatter {

    private companion object {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH)
    }
}
