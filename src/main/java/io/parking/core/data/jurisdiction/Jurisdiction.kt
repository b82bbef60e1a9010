package io.parking.core.data.jurisdiction

import com.google.gson.annotations.SerializedName

/**
 * A country, or a country's subdivision (e.g. "US-NC"), that issues licence plates.
 */
data class Jurisdiction(
    @SerializedName("name") val name: String,
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("subdivision") val subdivision: String? = null
)
