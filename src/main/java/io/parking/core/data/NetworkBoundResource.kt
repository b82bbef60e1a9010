/*
 * Combines a database source and an optional network call into one Resource stream. Construction
 * emits loading and waits for the first database value, which only decides what happens next.
 * Either database values then flow on as success, or the call starts and cached rows show as
 * loading until it answers. The abstract methods run from the constructor, before a subclass's own
 * properties are initialized, so they must not rely on them.
 */
package io.parking.core.data

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse

/**
 * Serves a value from the database and, where [shouldFetch] says so, fetches it from the network,
 * saves it and serves the database again. [apiResponse] is the last network answer, for paging
 * details such as its total count.
 */
abstract class NetworkBoundResource<ResultType, RequestType>
@MainThread constructor(
    private val appExecutors: AppExecutors,
    val cachePolicy: CachePolicy = CachePolicy.DAY
) {

    private val result = MediatorLiveData<Resource<ResultType>>()

    var apiResponse: ApiResponse<*>? = null
        private set

    init {
        result.value = Resource.loading(null)
        val dbSource = loadFromDb()
        result.addSource(dbSource) { data ->
            result.removeSource(dbSource)
            if (shouldFetch(data)) {
                fetchFromNetwork(dbSource)
            } else {
                result.addSource(dbSource) { newData -> setValue(Resource.success(newData)) }
            }
        }
    }

    @MainThread
    private fun setValue(newValue: Resource<ResultType>) {
        // Data-class equality skips a Resource that equals the current one, e.g. when the database
        // emits unchanged rows again.
        if (result.value != newValue) {
            result.value = newValue
        }
    }

    private fun fetchFromNetwork(dbSource: LiveData<ResultType>) {
        val apiResponse = createCall()
        result.addSource(dbSource) { newData -> setValue(Resource.loading(newData)) }
        result.addSource(apiResponse) { response ->
            result.removeSource(apiResponse)
            result.removeSource(dbSource)
            // The answer is kept so callers can read paging details such as totalCount.
            this.apiResponse = response
            when (response) {
                is ApiSuccessResponse -> appExecutors.diskIO().execute {
                    saveCallResult(response.body)
                    appExecutors.mainThread().execute {
                        result.addSource(loadFromDb()) { newData -> setValue(Resource.success(newData)) }
                    }
                }
                is ApiEmptyResponse -> appExecutors.mainThread().execute {
                    result.addSource(loadFromDb()) { newData -> setValue(Resource.success(newData)) }
                }
                is ApiErrorResponse -> {
                    onFetchFailed()
                    // The cached rows are served again, now carrying the error message and HTTP
                    // code.
                    result.addSource(dbSource) { newData ->
                        setValue(Resource.error(response.errorMessage, newData, Resource.Error(response.code)))
                    }
                }
                // A null answer changes nothing, so the stream keeps its last loading value.
                null -> Unit
            }
        }
    }

    protected open fun onFetchFailed() {}

    fun asLiveData() = result as LiveData<Resource<ResultType>>

    @WorkerThread
    protected abstract fun saveCallResult(item: RequestType)

    @MainThread
    protected abstract fun shouldFetch(data: ResultType?): Boolean

    @MainThread
    protected abstract fun loadFromDb(): LiveData<ResultType>

    @MainThread
    protected abstract fun createCall(): LiveData<ApiResponse<RequestType>>
}
