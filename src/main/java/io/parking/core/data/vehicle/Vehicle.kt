package io.parking.core.data.vehicle

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import io.parking.core.data.jurisdiction.Jurisdiction

/**
 * A vehicle of the signed-in user. The jurisdiction is where its plate was issued: a country and,
 * where the country has them, a subdivision such as "US-CA".
 */
@Entity(tableName = "vehicles")
data class Vehicle(
    @PrimaryKey @SerializedName("id") val id: Long,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("license_plate_number") val licensePlateNumber: String,
    @Embedded(prefix = "jurisdiction") @SerializedName("jurisdiction") val jurisdiction: Jurisdiction
)
