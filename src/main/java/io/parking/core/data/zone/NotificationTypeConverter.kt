/*
 * Room converters that store a notification list as JSON through one shared Gson; null stays null
 * both ways.
 */
package io.parking.core.data.zone

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a notification list as one JSON text column.
 */
object NotificationTypeConverter {
    private val gson = Gson()

    @TypeConverter
    @JvmStatic
    fun toJsonString(notifications: ArrayList<Notification>?): String? = notifications?.let { gson.toJson(it) }

    /**
     * The anonymous TypeToken keeps the element type, which erasure would otherwise lose.
     */
    @TypeConverter
    @JvmStatic
    fun fromJsonString(json: String?): ArrayList<Notification>? =
        json?.let { gson.fromJson(it, object : TypeToken<ArrayList<Notification>>() {}.type) }
}
