package io.parking.core.data.zone

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

import com.google.gson.annotations.SerializedName

/**
 * Whether a zone is open now, with the notices its operator shows.
 */
@Entity(tableName = "zones_availability")
@TypeConverters(NotificationTypeConverter::class)
data class ZoneAvailability(
    @PrimaryKey var id: Long,
    @SerializedName("is_open") var isOpen: Boolean,
    @SerializedName("notifications") var notifications: ArrayList<Notification>? = arrayListOf(),
    @Transient @ColumnInfo(index = true) var updated: Long
)
