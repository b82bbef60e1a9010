package io.parking.core.data.vehicle

import com.google.gson.annotations.SerializedName

/**
 * A vehicle of the signed-in user. The jurisdiction is where its plate was issued: a country and,
 * where the country has them, a subdivision such as "US-CA".
 */
data class Vehicle(
    @SerializedName("id") val id: Long,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("license_plate_number") val licensePlateNumber: String,
    @SerializedName("jurisdiction") val jurisdiction: Jurisdiction
) {
    data class Jurisdiction(
        @SerializedName("name") val name: String,
        @SerializedName("country_code") val countryCode: String,
        @SerializedName("subdivision") val subdivision: String?
    )
}
