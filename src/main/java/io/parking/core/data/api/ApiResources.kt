package io.parking.core.data.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource

/**
 * A call that nothing is stored for: LOADING, then SUCCESS with the body (null for an empty
 * answer) or ERROR with the message and HTTP code.
 */
fun <T> LiveData<ApiResponse<T>>.asResource(): LiveData<Resource<T>> {
    val result = MediatorLiveData<Resource<T>>()
    result.value = Resource.loading(null)
    result.addSource(this) { response ->
        result.removeSource(this)
        result.value = when (response) {
            is ApiSuccessResponse -> Resource.success(response.body)
            is ApiErrorResponse -> Resource.error(response.errorMessage, null, Resource.Error(response.code))
            else -> Resource.success(null)
        }
    }
    return result
}
