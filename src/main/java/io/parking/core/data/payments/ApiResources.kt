package io.parking.core.data.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse

/**
 * A call's answer as a Resource: LOADING until it comes, then SUCCESS with the body (null for an
 * empty body) or ERROR with the message and HTTP code. Nothing is cached.
 */
fun <T> LiveData<ApiResponse<T>>.toResource(): LiveData<Resource<T>> {
    val result = MediatorLiveData<Resource<T>>()
    result.value = Resource.loading(null)
    result.addSource(this) { response ->
        result.removeSource(this)
        result.value = when (response) {
            is ApiSuccessResponse -> Resource.success(response.body)
            is ApiErrorResponse -> Resource.error(response.errorMessage, null, Resource.Error(response.code))
            is ApiEmptyResponse, null -> Resource.success(null)
        }
    }
    return result
}

/**
 * The same answers, an error's message being the server's own (the "message" of its JSON body),
 * which the payment screens compare with their error types.
 */
fun <T> LiveData<Resource<T>>.withServerMessage(): LiveData<Resource<T>> = map { resource ->
    resource.serverMessage?.takeIf { resource.status == Status.ERROR }?.let { resource.copy(message = it) } ?: resource
}
