package overlay

/**
 * One message for the [LoadingOverlay] banner, shown for [duration] milliseconds: the [message]
 * text, or the [layout] when one is given. A [tag] lets the screen hide it early.
 */
data class ConfigItem(
    val message: String = "",
    val duration: Long = DEFAULT_DURATION,
    val layout: Int = 0,
    val tag: String? = null
) {
    companion object {
        const val DEFAULT_DURATION = 3500L

        fun fromMessage(message: String) = ConfigItem(message)
    }
}
