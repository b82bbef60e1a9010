/*
 * Reads app settings from Firebase Remote Config. Every property except configTtl re-reads the
 * currently activated config each time it is accessed. Construction applies builder-default config
 * settings and registers XML defaults. observeSettings (an RxJava Single) and fetchAsync (a
 * suspend call) can fetch and activate remote values before returning a settings object. Plain
 * values come from the typed getters. Lists and objects are either parsed from JSON with Gson or
 * split from comma-separated strings, and each property handles blank or bad input in its own way.
 */
package app.settings

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.parkgenius.ParkGenius.R
import app.map.MapLegendPoi
import io.parking.core.data.InAppLink
import app.config.DisplayDisclaimer
import app.config.FeatureFlag
import app.config.SessionNotification
import app.config.SessionScreenMessage
import extensions.isBigDecimal
import kotlinx.coroutines.tasks.asDeferred
import io.reactivex.Single
import io.reactivex.SingleEmitter

class FirebaseAppSettingsProvider(private val remoteConfig: FirebaseRemoteConfig) : AppSettingsProvider {

    companion object {
        /**
         * Passed to fetch as the minimum fetch interval in seconds. A fetch within this window
         * after the last successful one is served from the cache instead of the network.
         */
        private const val FETCH_INTERVAL = 10800L
    }

    /**
     * Built with no options, so Remote Config's default settings apply.
     */
    private val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()

    init {
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        // The getters return these resource defaults for any key missing from the activated
        // config.
        remoteConfig.setDefaultsAsync(R.xml.config_defaults)
    }

    /**
     * Single.create defers the work until subscription. Each subscriber triggers its own
     * emitSettings call and, unless cacheOnly is set, its own fetch.
     */
    override fun observeSettings(cacheOnly: Boolean): Single<AppSettings> =
        Single.create { emitter ->
            emitSettings(cacheOnly, emitter)
        }

    /**
     * Returns a new object on each access. It holds no state, so it costs little and reads values
     * only when its properties are used.
     */
    override val settings: AppSettings
        get() = createSettings()

    private fun createSettings(): AppSettings {
        // The anonymous object caches nothing. Each property reads remoteConfig at access time, so
        // one instance reflects later activations, and the JSON properties are parsed again on
        // every read.
        return object : AppSettings {

            override val isHelpshiftContactUsEnabled
                get() = remoteConfig.getBoolean("helpshift_contact_us_enabled")

            override val sessionScreenMessages: List<SessionScreenMessage>
                get() {
                    val sessionScreenMessages = remoteConfig.getString("session_screen_messages_json")
                    // An empty string skips Gson entirely. Any exception thrown while parsing also
                    // yields the empty list.
                    return if (sessionScreenMessages.isEmpty()) {
                        emptyList()
                    } else {
                        try {
                            Gson().fromJson(sessionScreenMessages, SessionScreenMessagesType().type)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }

            override val isShowMultipleWalletOffers
                get() = remoteConfig.getBoolean("show_multiple_wallet_offers")

            override val displayDisclaimer: DisplayDisclaimer
                get() = remoteConfig.getString("display_disclaimer").let {
                    // If the string is empty or Gson throws, this falls back to a
                    // default-constructed DisplayDisclaimer.
                    if (it.isEmpty()) {
                        DisplayDisclaimer()
                    } else {
                        try {
                            Gson().fromJson(it, DisplayDisclaimer::class.java)
                        } catch (e: Exception) {
                            DisplayDisclaimer()
                        }
                    }
                }

            override val sessionNotifications: List<SessionNotification> get() {
                val sessionNotifications = remoteConfig.getString("session_notification_json")

                // This default list is returned for an empty string, a null from Gson (such as the
                // JSON literal null), a parse exception, or a parsed empty array.
                val notifications = listOf(SessionNotification(0L, 600L))
                return if (sessionNotifications.isEmpty()) {
                    notifications
                } else {
                    // ifEmpty applies to the result of the whole try/catch, so "[]" also yields
                    // the default single-item list.
                    try {
                        Gson().fromJson<List<SessionNotification>>(sessionNotifications, SessionNotificationsType().type) ?: notifications
                    } catch (e: Exception) {
                        notifications
                    }.ifEmpty { notifications }
                }
            }

            override val parkingCityCenter: Pair<Double, Double>
                get() {
                    // Example: " 1.5 , 2.5 " is trimmed and split into ["1.5 ", " 2.5"]. Each part
                    // is trimmed again, so it passes the check and becomes Pair(1.5, 2.5). "1,2,3"
                    // has three parts and gets the fallback.
                    val parkingCityCenterData = (remoteConfig.getString("parking_city_center")).trim().split(",")

                    return if (parkingCityCenterData.size == 2 &&
                        parkingCityCenterData[0].trim().isBigDecimal() &&
                        parkingCityCenterData[1].trim().isBigDecimal()
                    ) {
                        Pair(parkingCityCenterData[0].trim().toDouble(), parkingCityCenterData[1].trim().toDouble())
                    } else {
                        // Returned whenever the value does not split into exactly two parts that
                        // both pass isBigDecimal.
                        Pair(35.22710, -80.84310)
                    }
                }

            override val enabledLocales: List<String>
                get() {
                    val enabledLocalesString = remoteConfig.getString("enabled_locales")
                    // Only the whole string is trimmed, not each item. "en, fr" gives ["en", "
                    // fr"], and an empty string gives [""] because splitting an empty string
                    // produces one empty element.
                    return enabledLocalesString.trim().split(",")
                }

            override val isWalletCardBackgroundImageHidden: Boolean
                get() {
                    return remoteConfig.getBoolean("is_wallet_card_background_image_hidden")
                }

            override val mapboxPoiJson: String
                get() {
                    return remoteConfig.getString("mapbox_poi_json")
                }

            override val allowedVehicleCountries: List<String>
                get() {
                    val s = remoteConfig.getString("allowed_vehicle_countries")
                    // All whitespace is removed before splitting, so "US, CA" gives ["US", "CA"].
                    // A blank value still yields [""].
                    return s.replace("\\s".toRegex(), "").split(",")
                }

            override val isSearchByAddressEnabled: Boolean
                get() {
                    return remoteConfig.getBoolean("is_search_by_address_enabled")
                }

            override val hideShortcutSourceList: List<String>
                get() {
                    val hideShortcutSourceListStr = remoteConfig.getString("hide_shortcut_source_list")

                    // Returned for an empty string, a null from Gson, or any parse exception.
                    val hideShortcutSourceList = emptyList<String>()

                    return if (hideShortcutSourceListStr.isEmpty()) {
                        hideShortcutSourceList
                    } else {
                        try {
                            Gson().fromJson(hideShortcutSourceListStr, HideShortcutSourceListType().type) ?: hideShortcutSourceList
                        } catch (e: Exception) {
                            hideShortcutSourceList
                        }
                    }
                }

            override val countryCode: String
                get() {
                    return remoteConfig.getString("country_code")
                }

            override val commonCountries: List<String>
                get() {
                    val commonCountriesStr = remoteConfig.getString("common_countries")
                    // Same whitespace removal as allowedVehicleCountries, so spaces around commas
                    // never reach the items.
                    return commonCountriesStr.replace("\\s".toRegex(), "").split(",")
                }

            override val isNearbyZonesEnabled: Boolean
                get() {
                    return remoteConfig.getBoolean("nearby_zones_enabled")
                }

            override val featureFlags: FeatureFlag
                get() = remoteConfig.getString("feature_flags").let {
                    // Follows the displayDisclaimer pattern: an empty or unparsable value gives a
                    // default-constructed FeatureFlag.
                    if (it.isEmpty()) {
                        FeatureFlag()
                    } else {
                        try {
                            Gson().fromJson(it, FeatureFlag::class.java)
                        } catch (e: Exception) {
                            FeatureFlag()
                        }
                    }
                }

            override val isFindParkingEnabled: Boolean
                get() = remoteConfig.getBoolean("find_parking_enabled")

            override val isLocationEnabled: Boolean
                get() = remoteConfig.getBoolean("location_enabled")

            override val locationPhrase: String
                get() = remoteConfig.getString("location_phrase")

            override val minVersion: Long
                get() = remoteConfig.getLong("min_version")

            override val findParkingDefaultRadius: Double
                get() = remoteConfig.getDouble("find_parking_default_radius")

            override val inAppLinks: List<InAppLink>
                get() {
                    val inAppLinksStr = remoteConfig.getString("in_app_links_json")

                    // An empty string or any Gson exception yields an empty list.
                    return if (inAppLinksStr.isEmpty()) {
                        emptyList()
                    } else {
                        try {
                            Gson().fromJson(inAppLinksStr, InAppLinksType().type)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }

            override val mapLegendPois: List<MapLegendPoi>
                get() {
                    val rawValue = remoteConfig.getString("map_legend_poi_json")

                    return if (rawValue.isEmpty()) {
                        emptyList()
                    } else {
                        try {
                            // Only JsonSyntaxException is caught here. Any other exception from
                            // Gson propagates to whoever reads the property.
                            Gson().fromJson(rawValue, MapLegendPoiType().type)
                        } catch (e: JsonSyntaxException) {
                            emptyList()
                        }
                    }
                }

            override val isQuickParkEnabled: Boolean
                get() = remoteConfig.getBoolean("quick_park_enabled")

            override val prePayParkingZoneMessages: List<SessionScreenMessage>
                get() {
                    val prePayParkingZoneMessagesStr = remoteConfig.getString("pre_pay_parking_zone_messages_json")
                    // Same empty-or-exception fallback to an empty list as sessionScreenMessages,
                    // parsed into the same element type.
                    return if (prePayParkingZoneMessagesStr.isEmpty()) {
                        emptyList()
                    } else {
                        try {
                            Gson().fromJson(prePayParkingZoneMessagesStr, PrePayParkingZoneMessagesType().type)
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }

            override val quickParkDisabledZoneIds: List<String>
                get() {
                    val quickParkDisabledZoneIdsStr = remoteConfig.getString("quick_park_disabled_zone_ids")
                    // Items are not trimmed individually, so "12, 34" gives ["12", " 34"], and an
                    // empty value gives [""].
                    return quickParkDisabledZoneIdsStr.trim().split(",")
                }

            override val mapboxStyleUrl: String
                get() = remoteConfig.getString("mapbox_style_url").let {
                    // The fixed style URL is used only when the remote string is empty.
                    it.ifEmpty {
                        "mapbox://styles/example-user/example-style-id"
                    }
                }

            override val isInAppLinksEnabled: Boolean
                get() = remoteConfig.getBoolean("in_app_links_enabled")

            /**
             * A constant that is never read from remote config.
             */
            override val configTtl: Long
                get() = 200L

            override val isAppUsingV3RatePicker: Boolean
                get() = remoteConfig.getBoolean("is_app_using_v3_ratepicker")

            override val isAppReviewsEnabled: Boolean
                get() = remoteConfig.getBoolean("app_reviews_enabled")

            override val forceUpgradeVersions: List<Long>
                get() {
                    val versions = remoteConfig.getString("force_upgrade")

                    return if (versions.isEmpty()) {
                        emptyList()
                    } else {
                        try {
                            // "3,5" gives [3, 5]. For "3, 5", " 5".toLong() throws
                            // NumberFormatException, so a single bad entry discards the whole
                            // list.
                            versions.trim().split(",").map { it.toLong() }
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }

            override val isZoneDetailStatusEnabled: Boolean
                get() = remoteConfig.getBoolean("zone_detail_status_enabled")
        }
    }

    /**
     * With cacheOnly, this emits the currently activated values at once without touching the
     * network. Otherwise the result arrives later through the fetch listener.
     */
    private fun emitSettings(cacheOnly: Boolean, emitter: SingleEmitter<AppSettings>) {
        if (cacheOnly) {
            emitter.onSuccess(createSettings())
        } else {
            try {
                // The listener runs whether the fetch task succeeds or fails.
                remoteConfig.fetch(FETCH_INTERVAL).addOnCompleteListener { task: Task<Void> ->
                    onFetchCompleted(task, emitter)
                }
            } catch (e: Exception) {
                // A synchronous throw from fetch is reported as success with the current values,
                // not as an error.
                emitter.onSuccess(createSettings())
            }
        }
    }

    private fun onFetchCompleted(task: Task<Void>, emitter: SingleEmitter<AppSettings>) {
        if (task.isSuccessful) {
            // activate makes the fetched values visible to the getters. Its Task is not awaited
            // here, whereas fetchAsync awaits it.
            remoteConfig.activate()
            emitter.onSuccess(createSettings())
        } else {
            // An asynchronous fetch failure reaches subscribers through onError, which
            // AppSettingsRepository turns into an error Resource.
            emitter.onError(Exception("Remote app settings fetch failed"))
        }
    }

    /**
     * Unlike observeSettings, this never signals failure for fetch or activation. Every path ends
     * by returning settings built from whatever config is active.
     */
    override suspend fun fetchAsync(cacheOnly: Boolean): AppSettings {
        if (!cacheOnly) {
            try {
                // The fetch Task is converted to a Deferred and awaited. If the fetch fails, the
                // method skips activation and returns the current settings.
                remoteConfig.fetch(FETCH_INTERVAL).asDeferred().await()
            } catch (e: Exception) {
                return createSettings()
            }

            try {
                remoteConfig.activate().asDeferred().await()
            } catch (e: Exception) {
                // Activation is best-effort; fall through and return current settings
            }
        }

        return createSettings()
    }

    /**
     * Each TypeToken subclass captures a full generic List type for Gson at runtime despite type
     * erasure. SessionScreenMessagesType and PrePayParkingZoneMessagesType describe the same type.
     */
    class SessionScreenMessagesType : TypeToken<List<SessionScreenMessage?>?>()
    class SessionNotificationsType : TypeToken<List<SessionNotification?>?>()
    class HideShortcutSourceListType : TypeToken<List<String?>?>()
    class InAppLinksType : TypeToken<List<InAppLink?>?>()
    class MapLegendPoiType : TypeToken<List<MapLegendPoi?>?>()
    class PrePayParkingZoneMessagesType : TypeToken<List<SessionScreenMessage?>?>()
}
