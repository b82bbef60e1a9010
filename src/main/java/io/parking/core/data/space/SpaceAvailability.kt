/*
 * Holds whether a space is open, stored in space_availability and parsed from the availability
 * endpoint.
 */
package io.parking.core.data.space

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.google.gson.annotations.SerializedName

import io.parking.core.data.zone.Notification

@Entity(tableName = "space_availability")
data class SpaceAvailability(
    @PrimaryKey var id: Long,
    @SerializedName("is_open") var isOpen: Boolean,
    @Ignore var notifications: ArrayList<Notification>? = arrayListOf(),
    @Transient @ColumnInfo(index = true) var updated: Long
)
