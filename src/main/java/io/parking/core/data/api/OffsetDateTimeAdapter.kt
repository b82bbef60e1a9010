package io.parking.core.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Reads and writes times as ISO-8601 text with their offset, e.g. "2024-05-01T10:00:00-04:00".
 */
class OffsetDateTimeAdapter : TypeAdapter<OffsetDateTime>() {
    override fun write(out: JsonWriter, value: OffsetDateTime?) {
        if (value == null) out.nullValue() else out.value(value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    override fun read(reader: JsonReader): OffsetDateTime? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return OffsetDateTime.parse(reader.nextString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    companion object {
        /**
         * The Gson the API and the stored JSON columns share.
         */
        val gson: Gson = GsonBuilder().registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeAdapter()).create()
    }
}
