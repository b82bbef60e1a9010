package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.payments.toResource

/**
 * Runs the calls that change a session (start, extend, validate, stop) and stores the session the server
 * answers with, so the lists that read the database show the change at once.
 */
class SessionManager(
    private val appExecutors: AppExecutors,
    private val service: SessionService,
    private val dao: SessionDao
) {

    fun start(request: SessionService.StartRequest): LiveData<Resource<Session>> = store(service.start(request)) { it }

    fun extend(sessionId: Long, request: SessionService.ExtensionRequest): LiveData<Resource<Session>> =
        store(service.extend(sessionId, request)) { it }

    fun validate(sessionId: Long, code: String): LiveData<Resource<Session>> =
        store(service.addValidationCode(sessionId, SessionService.ValidationRequest(code))) { it }

    fun stop(sessionId: Long): LiveData<Resource<SessionService.StopResponse>> = store(service.stop(sessionId)) { it.session }

    /**
     * A success is passed on once its session is written, on the disk thread; anything else at
     * once.
     */
    private fun <T> store(call: LiveData<ApiResponse<T>>, session: (T) -> Session): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        result.addSource(call.toResource()) { resource ->
            val data = resource.data
            if (resource.status == Status.SUCCESS && data != null) {
                appExecutors.diskIO().execute {
                    dao.insert(session(data))
                    result.postValue(resource)
                }
            } else {
                result.value = resource
            }
        }
        return result
    }
}
