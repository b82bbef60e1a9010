package overlay

/**
 * One message for the [LoadingOverlay] banner, shown for [duration] milliseconds.
 */
data class ConfigItem(val message: String, val duration: Long = DEFAULT_DURATION) {
    companion object {
        const val DEFAULT_DURATION = 3500L

        fun fromMessage(message: String) = ConfigItem(message)
    }
}
