/*
 * Describes a parking space as both a Room row in the spaces table and an object parsed by Gson
 * from the API.
 */
package io.parking.core.data.space

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

/**
 * The DAO insert overloads overwrite zoneId and updated before storing, so their parsed values
 * don't matter.
 */
@Entity(tableName = "spaces")
data class Space(
    @PrimaryKey @SerializedName("id") val id: Long,
    @ColumnInfo(name = "zone_id") var zoneId: Long,
    @SerializedName("policy_url") val spacePolicy: String? = null,
    @SerializedName("number") val number: String,
    @Transient @ColumnInfo(index = true) var updated: Long
)
