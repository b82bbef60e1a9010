package io.parking.core.data.zone

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import io.parking.core.data.db.StringArrayListTypeConverter

/**
 * A parking zone. type "lpn" zones are paid per vehicle (licence plate), the others per space.
 * nearby marks the zones of the last nearby search; updated is the time the row was written.
 */
@Entity(tableName = "zones")
@TypeConverters(StringArrayListTypeConverter::class)
data class Zone(
    @PrimaryKey @SerializedName("id") var id: Long = 0,
    @SerializedName("info") var info: String? = null,
    @SerializedName("type") var type: String? = null,
    @Transient var nearby: Boolean = false,
    @SerializedName("name") var name: String? = null,
    @SerializedName("number") var number: String = "",
    @SerializedName("operator_name") var operatorName: String? = null,
    @SerializedName("phone_number") var phoneNumber: String? = null,
    @SerializedName("payment_methods") var paymentMethods: ArrayList<String>? = null,
    @SerializedName("time_zone") var timeZone: String? = null,
    @Embedded @SerializedName("location") var location: Location = Location(),
    @Embedded @SerializedName("settings") var settings: Settings = Settings()
) {

    data class Settings(
        @SerializedName("alpha_numeric_spaces_enabled") var alphaNumericSpacesEnabled: Boolean = false,
        @SerializedName("extensions_enabled") var extensionsEnabled: Boolean = true,
        @SerializedName("stop_parking_enabled") var stopParkingEnabled: Boolean = true,
        @SerializedName("sms_enabled") var smsEnabled: Boolean = false,
        @SerializedName("sms_receipts_enabled_by_default") var smsReceiptsEnabledByDefault: Boolean = false,
        @SerializedName("sms_reminders_enabled_by_default") var smsRemindersEnabledByDefault: Boolean = false,
        @SerializedName("parking_enabled") var parkingEnabled: Boolean = true
    )

    /**
     * When the row was written. Not part of the zone's equality, so writing the same zone again
     * (another search that lists it) does not count as a change of the zones already shown.
     */
    @Transient
    var updated: Long = 0

    /**
     * Metres from the point of the search that listed this zone; not stored.
     */
    @Ignore
    @Transient
    var distance: Float? = null

    /**
     * Only zones a session can be started in: paid per vehicle or per space, with parking enabled.
     */
    fun isValidZoneType(): Boolean = type in VALID_TYPES && settings.parkingEnabled

    companion object {
        val VALID_TYPES = listOf(TYPE_LPN, TYPE_SPACE)
        const val TYPE_LPN = "lpn"
        const val TYPE_SPACE = "space"
    }
}
