package io.parking.core.data

import com.google.gson.JsonParser

/**
 * A value together with its loading status. An error carries a message and the HTTP code of the
 * failure in [error]; data may hold what was cached before the failure.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?, val error: Error? = null) {

    /**
     * The server's own words for the failure: the "message" of its JSON answer, or null.
     */
    val serverMessage: String?
        get() = message?.let { io.parking.core.data.serverMessage(it) }

    /**
     * The failure's HTTP status code, or 500 where no response was had.
     */
    data class Error(val code: Int)

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(msg: String, data: T?, error: Error? = null): Resource<T> = Resource(Status.ERROR, data, msg, error)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}

/**
 * The "message" of the server's JSON answer [body], or null.
 */
fun serverMessage(body: String): String? = try {
    JsonParser.parseString(body).asJsonObject.get("message")?.asString
} catch (e: RuntimeException) {
    null
}
