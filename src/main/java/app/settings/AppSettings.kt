/*
 * Lists every value the app reads from remote configuration, from feature switches to lists built
 * from JSON. The Firebase implementation reads all of them live except configTtl, so two reads of
 * one property can differ after a fetch and activation.
 */
package app.settings

import app.map.MapLegendPoi
import io.parking.core.data.InAppLink
import app.config.DisplayDisclaimer
import app.config.FeatureFlag
import app.config.SessionNotification
import app.config.SessionScreenMessage

/**
 * Settings sourced from the app's remote-config provider (see
 * [AppSettingsProvider]).
 */
interface AppSettings {
    val isWalletCardBackgroundImageHidden: Boolean
    val prePayParkingZoneMessages: List<SessionScreenMessage>
    /**
     * First and second are the two comma-separated numbers of the remote string, in that order.
     * Any other shape yields a fixed fallback pair.
     */
    val parkingCityCenter: Pair<Double, Double>
    val enabledLocales: List<String>

    val isShowMultipleWalletOffers: Boolean

    val isHelpshiftContactUsEnabled: Boolean

    val sessionNotifications: List<SessionNotification>
    val sessionScreenMessages: List<SessionScreenMessage>

    val mapboxPoiJson: String
    /**
     * Lists built by splitting on commas, such as this one, hold a single empty string when the
     * remote value is blank.
     */
    val allowedVehicleCountries: List<String>

    val isFindParkingEnabled: Boolean
    /**
     * Whether the map's "Search here" button shows before the map is first moved.
     */
    val isLocationEnabled: Boolean
    val isNearbyZonesEnabled: Boolean
    val isSearchByAddressEnabled: Boolean
    val findParkingDefaultRadius: Double

    val isInAppLinksEnabled: Boolean
    val inAppLinks: List<InAppLink>

    val mapLegendPois: List<MapLegendPoi>

    val isQuickParkEnabled: Boolean
    val quickParkDisabledZoneIds: List<String>

    val featureFlags: FeatureFlag

    val displayDisclaimer: DisplayDisclaimer

    val hideShortcutSourceList: List<String>

    /**
     * Fixed at 200 in the Firebase implementation rather than fetched.
     */
    val configTtl: Long

    val mapboxStyleUrl: String

    val isAppUsingV3RatePicker: Boolean

    val locationPhrase: String
    val countryCode: String
    val commonCountries: List<String>

    val isAppReviewsEnabled: Boolean

    /**
     * Empty whenever any comma-separated entry fails to parse as a Long.
     */
    val forceUpgradeVersions: List<Long>

    val isZoneDetailStatusEnabled: Boolean
    val minVersion: Long
}
