package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

/**
 * Where a zone is. Stored in the zones table as its own columns (no prefix).
 */
data class Location(
    @SerializedName("address") var address: String? = null,
    @SerializedName("cc") var cc: String? = null,
    @SerializedName("city") var city: String? = null,
    @SerializedName("country") var country: String? = null,
    @SerializedName("lat") var lat: Double = 0.0,
    @SerializedName("lng") var lng: Double = 0.0,
    @SerializedName("postal_code") var postalCode: String? = null,
    @SerializedName("state") var state: String? = null
)
