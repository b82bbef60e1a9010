/*
 * Asks the server for the countries that issue plates and reports the answer as a LiveData
 * Resource. It starts at LOADING and then holds a single SUCCESS or ERROR built from the call's
 * first response.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiSuccessResponse

/**
 * The countries plates can come from, asked from the server each time (a short, fixed list).
 */
class JurisdictionRepository(private val service: JurisdictionService) {

    fun loadCountries(): LiveData<Resource<List<Jurisdiction>>> {
        val call = service.getCountries()
        val result = MediatorLiveData<Resource<List<Jurisdiction>>>()
        // LOADING is set before the source is attached, so an observer sees it before any response
        // arrives.
        result.value = Resource.loading(null)
        result.addSource(call) { response ->
            result.removeSource(call)
            // An empty body becomes success with an empty list, and a null response becomes an
            // error with no data.
            result.value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body)
                is ApiEmptyResponse -> Resource.success(emptyList())
                is ApiErrorResponse -> Resource.error(response.errorMessage, null, Resource.Error(response.code))
                null -> Resource.error("", null)
            }
        }
        return result
    }
}
