/*
 * Fetches one rate from the service, for a zone with a vehicle or space or for a session, and
 * turns the single reply into a Resource. Both public methods go through asResource, which reports
 * loading first and then one mapped reply.
 */
package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse

/**
 * Rates are not stored: each request asks the server, since a rate is only good for its quote.
 */
open class RateRepository(private val rateService: RateService, private val appExecutors: AppExecutors) {

    open fun getRateForZone(zoneId: Long, type: Rate.Type, id: Long): LiveData<Resource<Rate>> =
        asResource(rateService.getRateForZone(zoneId, type.value, id))

    open fun getRateForSession(sessionId: Long): LiveData<Resource<Rate>> =
        asResource(rateService.getRateForSession(sessionId))

    /**
     * An error's message is the server's error code (its "message"), for Rate.RateErrorType.
     */
    private fun asResource(call: LiveData<ApiResponse<Rate>>): LiveData<Resource<Rate>> {
        val result = MediatorLiveData<Resource<Rate>>()
        result.value = Resource.loading(null)
        // Unsubscribes at the first reply, so the result gets exactly one answer after loading.
        result.addSource(call) { response ->
            result.removeSource(call)
            // An empty body becomes error 204 with the fixed code no_active_rate_found.
            result.value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body)
                is ApiEmptyResponse -> Resource.error("no_active_rate_found", null, Resource.Error(204))
                is ApiErrorResponse -> Resource.error(errorCode(response.errorMessage), null, Resource.Error(response.code))
                null -> Resource.error("", null)
            }
        }
        return result
    }

    /**
     * A body such as {"message":"zone_closed"} yields zone_closed; a body without a message field
     * is returned whole.
     */
    private fun errorCode(body: String): String =
        Regex("\"message\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: body
}
