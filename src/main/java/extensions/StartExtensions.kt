package extensions

/**
 * Helpers of the start screens and their settings.
 */
fun String.isBigDecimal(): Boolean = toBigDecimalOrNull() != null
