package io.parking.core.data.query

import androidx.room.Entity
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * What a paged list query has loaded so far: the ids of its items in order, the server's total
 * count, and the offset of the next page (null: no more pages). Keyed by the query's name and
 * value (e.g. "space" and a zone id).
 */
@Entity(tableName = "query_results", primaryKeys = ["query", "value"])
@TypeConverters(QueryResult.IdsTypeConverter::class)
data class QueryResult(
    val query: String,
    val value: String,
    val ids: ArrayList<Long>,
    val totalCount: Int,
    val next: Int?
) {
    object IdsTypeConverter {
        private val gson = Gson()

        @TypeConverter
        @JvmStatic
        fun fromIds(ids: ArrayList<Long>?): String? = ids?.let { gson.toJson(it) }

        @TypeConverter
        @JvmStatic
        fun toIds(json: String?): ArrayList<Long> =
            json?.let { gson.fromJson<ArrayList<Long>>(it, object : TypeToken<ArrayList<Long>>() {}.type) } ?: arrayListOf()
    }
}
