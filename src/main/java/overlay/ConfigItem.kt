package overlay

/**
 * One message for the [LoadingOverlay] banner, shown for [duration] milliseconds. A ribbon item
 * also names its background drawable, its accent colour (the icon's tint), its icon, its text
 * colour and what a tap does (given the overlay); without them the banner has its plain look and a
 * tap moves on to the next message. A [layout] is shown in place of the text; a [tag] lets the
 * screen hide the message early.
 */
data class ConfigItem(
    val message: String = "",
    val duration: Long = DEFAULT_DURATION,
    val backgroundColorId: Int? = null,
    val accentColor: Int? = null,
    val iconRes: Int? = null,
    val action: ((LoadingOverlay) -> Unit)? = null,
    val textColor: Int? = null,
    val layout: Int = 0,
    val tag: String? = null
) {
    companion object {
        const val DEFAULT_DURATION = 3500L

        fun fromMessage(message: String) = ConfigItem(message)
    }
}
