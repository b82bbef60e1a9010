/*
 * Retrofit endpoints for quotes: request a new one, fetch one by id, and re-price one with a
 * validation code. QuoteRepository wraps each call with toResource and keeps every successful
 * quote by its id. The request bodies are nested data classes serialized as JSON, with the start
 * time going through OffsetDateTimeAdapter. QuoteErrorType pairs the server's error messages with
 * the text resources shown for them.
 */
package io.parking.core.data.quote

import androidx.lifecycle.LiveData
import com.parkgenius.ParkGenius.R
import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.OffsetDateTimeAdapter
import org.threeten.bp.OffsetDateTime
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Quotes: priced from the zone's rate (or the session's, for an extension) and the duration.
 */
interface QuoteService {
    /**
     * A quote of [duration] minutes from [start], in a zone or for an existing session.
     */
    data class QuoteRequest(
        @JsonAdapter(OffsetDateTimeAdapter::class) val start: OffsetDateTime,
        val duration: Long,
        val zoneId: Long?,
        val vehicleId: Long?,
        val spaceId: Long?,
        val sessionId: Long?,
        val calculationOption: CalculationOption?
    )

    /**
     * Body of the validation call, holding only the code.
     */
    data class ValidationRequest(val code: String)

    /**
     * The server's error messages for a refused quote, and the text each shows.
     */
    enum class QuoteErrorType(val errorType: String, val errorString: Int) {
        /**
         * errorType must equal the server's message text, which withServerMessage puts in the
         * Resource. Several entries share a text: both code-reuse cases, BAD_REQUEST and
         * ARGUMENT_MISSING, and REQUEST_TIMED_OUT, which uses the network error text.
         */
        INVALID_SESSION("Invalid session", R.string.error_quote_invalid_session),
        INVALID_VEHICLE("Invalid vehicle", R.string.error_quote_invalid_vehicle),
        BAD_REQUEST("Bad request", R.string.error_quote_bad_request),
        ZONE_CLOSED("Zone closed", R.string.error_quote_zone_closed),
        SESSION_NOT_FOUND("Session not found", R.string.error_quote_session_not_found),
        ZONE_NOT_VEHICLE_BASED("Zone not vehicle based", R.string.error_quote_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED("Validation not enabled", R.string.error_quote_validation_not_enabled),
        VALIDATION_CODE_REUSE("Validation code reuse", R.string.error_quote_validation_code_reuse),
        NOT_FOUND("Not found", R.string.error_quote_not_found),
        INVALID_VALIDATION_CODE("Invalid validation code", R.string.error_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE("User validation code reuse", R.string.error_quote_validation_code_reuse),
        ARGUMENT_MISSING("Argument missing", R.string.error_quote_bad_request),
        REQUEST_TIMED_OUT("Request timed out", R.string.error_network)
    }

    /**
     * The quote answered here is kept by QuoteRepository under its id for later getQuote calls.
     */
    @POST("/v1/parking/quotes")
    fun requestQuote(@Body request: QuoteRequest): LiveData<ApiResponse<Quote>>

    /**
     * QuoteRepository calls this only when no quote with that id is kept.
     */
    @GET("/v1/parking/quotes/{id}")
    fun getQuote(@Path("id") id: Long): LiveData<ApiResponse<Quote>>

    /**
     * The path id is the quote being re-priced, and the code travels in the body.
     */
    @POST("/v1/parking/quotes/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body request: ValidationRequest): LiveData<ApiResponse<Quote>>
}
