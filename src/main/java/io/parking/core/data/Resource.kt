package io.parking.core.data

/**
 * A value together with its loading status. An error carries a message and the HTTP code of the
 * failure in [error]; data may hold what was cached before the failure.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?, val error: Error? = null) {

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
