package io.parking.core.data.api

import retrofit2.Response

/**
 * The outcome of a call: [ApiSuccessResponse] with its body, [ApiEmptyResponse] for a body-less
 * success, or [ApiErrorResponse] with a message and the HTTP code (500 where none was had).
 * totalCount is the X-Total-Count header of a paged list.
 */
sealed class ApiResponse<T> {
    open val totalCount: Int? = null

    companion object {
        fun <T> create(error: Throwable): ApiErrorResponse<T> = ApiErrorResponse(error.message ?: "unknown error", 500)

        fun <T> create(response: Response<T>): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body()
                val total = response.headers()["X-Total-Count"]?.toIntOrNull()
                if (body == null || response.code() == 204) ApiEmptyResponse() else ApiSuccessResponse(body, total)
            } else {
                val msg = response.errorBody()?.string()
                ApiErrorResponse(if (msg.isNullOrEmpty()) response.message() else msg, response.code())
            }
        }
    }
}

class ApiEmptyResponse<T> : ApiResponse<T>()

data class ApiSuccessResponse<T>(val body: T, override val totalCount: Int? = null) : ApiResponse<T>()

data class ApiErrorResponse<T>(val errorMessage: String, val code: Int) : ApiResponse<T>()
