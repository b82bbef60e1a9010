package io.parking.core.data.rate

import androidx.annotation.StringRes
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.parkgenius.ParkGenius.R
import io.parking.core.data.api.OffsetDateTimeAdapter
import org.threeten.bp.OffsetDateTime

/**
 * The price list of a zone for one space or vehicle, as of createdAt. Durations are in minutes.
 * A block chain prices time block by block (the last block repeating) up to maxFare; shortcuts
 * are fixed durations with their fee.
 */
data class Rate(
    @SerializedName("created_at") @JsonAdapter(OffsetDateTimeAdapter::class) val createdAt: OffsetDateTime = OffsetDateTime.now(),
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("is_open") val isOpen: Boolean = true,
    @SerializedName("max_duration") val maxDuration: Long = 0,
    @SerializedName("min_duration") val minDuration: Long = 0,
    @SerializedName("shortcuts_only") val isShortcutsOnly: Boolean = false,
    @SerializedName("block_chains") val blockChains: List<BlockChain>? = null,
    @SerializedName("shortcuts") val shortcuts: List<Shortcut>? = null
) {
    enum class Type(val value: String) { VEHICLE("vehicle"), SPACE("space") }

    /**
     * Rate error codes the server answers with, and their messages.
     */
    enum class RateErrorType(val errorType: String, @StringRes val errorString: Int) {
        VEHICLE_ALLOW_LIST_CONDITION_NOT_MET("vehicle_allow_list_condition_not_met", R.string.error_rate_vehicle_allow_list),
        BILLING_TYPE_CONDITION_NOT_MET("billing_type_condition_not_met", R.string.error_rate_billing_type),
        LPN_ENTRY_MAX_CONDITION_NOT_MET("lpn_entry_max_condition_not_met", R.string.error_rate_lpn_entry_max),
        LPN_ENTRY_MIN_CONDITION_NOT_MET("lpn_entry_min_condition_not_met", R.string.error_rate_lpn_entry_min),
        VEHICLE_FUEL_TYPE_CONDITION_NOT_MET("vehicle_fuel_type_condition_not_met", R.string.error_rate_vehicle_fuel_type),
        VEHICLE_YEAR_CONDITION_NOT_MET("vehicle_year_condition_not_met", R.string.error_rate_vehicle_year),
        RATE_CONDITION_NOT_MET("rate_condition_not_met", R.string.error_rate_condition),
        NO_ACTIVE_RATE_FOUND("no_active_rate_found", R.string.error_rate_not_found)
    }

    /** Time can be bought: from the block chains or from shortcuts. */
    val hasValidRates: Boolean
        get() = if (isShortcutsOnly) hasShortcuts else blockChains?.firstOrNull()?.blocks?.any { it.increment > 0 } == true

    val hasShortcuts: Boolean get() = !shortcuts.isNullOrEmpty()

    data class BlockChain(
        @SerializedName("max_fare") val maxFare: Float? = null,
        @SerializedName("blocks") val blocks: List<Block> = emptyList(),
        @SerializedName("type") val type: String? = null
    )

    /** increment minutes for parkingFee, between startTime and endTime of day ("HH:mm") when set. */
    data class Block(
        @SerializedName("name") val name: String? = null,
        @SerializedName("label") val label: String? = null,
        @SerializedName("parking_fee") val parkingFee: Float = 0f,
        @SerializedName("start_time") val startTime: String? = null,
        @SerializedName("end_time") val endTime: String? = null,
        @SerializedName("increment") val increment: Int = 0,
        @SerializedName("type") private val type: String? = null
    ) {
        enum class BlockType { INCREMENT, FLAT }

        fun type(): BlockType = if (type.equals("flat", true)) BlockType.FLAT else BlockType.INCREMENT
    }

    data class Shortcut(
        @SerializedName("name") val name: String? = null,
        @SerializedName("label") val label: String? = null,
        @SerializedName("description") val description: String? = null,
        @SerializedName("parking_fee") val parkingFee: Float = 0f,
        @SerializedName("duration") val duration: Long = 0,
        @SerializedName("source") val source: String? = null
    )
}
