package app.config

/**
 * Remote setting feature_flags. enabled is null when the flag is not set.
 */
data class FeatureFlag(val enabled: Boolean? = null, val showPurchasedEndTime: Boolean? = null) {

    val isEnabled: Boolean
        get() = enabled == true

    fun isPurchasedEndTimeEnabled(): Boolean = showPurchasedEndTime == true
}
