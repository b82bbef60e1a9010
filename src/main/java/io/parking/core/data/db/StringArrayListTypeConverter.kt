package io.parking.core.data.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a list of strings (or of ids) as one JSON text column.
 */
object StringArrayListTypeConverter {
    private val gson = Gson()

    @TypeConverter
    @JvmStatic
    fun fromArrayList(list: ArrayList<String>?): String? = list?.let { gson.toJson(it) }

    @TypeConverter
    @JvmStatic
    fun fromString(json: String?): ArrayList<String>? =
        json?.let { gson.fromJson(it, object : TypeToken<ArrayList<String>>() {}.type) }
}
