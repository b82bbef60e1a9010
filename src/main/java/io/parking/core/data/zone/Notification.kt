package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

/**
 * An operator's notice about a zone or space. A required one is shown even when the zone is
 * closed; priority and createdAt order them (higher, then newer, first).
 */
data class Notification(
    @SerializedName("message") var message: String = "",
    @SerializedName("required") var required: Boolean = false,
    @SerializedName("priority") var priority: Int? = null,
    @SerializedName("created_at") var createdAt: Long? = null
)
