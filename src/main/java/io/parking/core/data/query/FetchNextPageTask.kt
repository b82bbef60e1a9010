/*
 * Runs one page step of a paged list off the main thread. It reads the stored QueryResult, fetches
 * the page at its next offset, and appends the new ids. It then recomputes the next offset and
 * writes the row and the items together. Subclasses supply the fetch, the save and the id
 * extraction, and callers observe taskStatus for the outcome.
 */
package io.parking.core.data.query

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse
import io.parking.core.data.db.ParkingDb
import retrofit2.Response
import java.io.IOException

/**
 * Loads the next page of a paged query stored as a [QueryResult] and saves it. [taskStatus] ends
 * with success(true) when more pages remain, success(false) when none do, or an error.
 */
abstract class FetchNextPageTask<T>(
    private val query: String,
    private val value: String,
    private val db: ParkingDb
) : Runnable {

    /**
     * Written with postValue, so run may execute on any thread.
     */
    private val status = MutableLiveData<Resource<Boolean>>()

    val taskStatus: LiveData<Resource<Boolean>> get() = status

    @Throws(IOException::class)
    abstract fun fetchData(nextToken: Int?): Response<T>

    abstract fun saveData(items: T)

    abstract fun getIds(items: T): List<Long>

    override fun run() {
        val current = db.queryDao().find(query, value)
        // With no stored query there is nothing to continue, so this reports no more pages rather
        // than an error.
        if (current == null) {
            status.postValue(Resource.success(false))
            return
        }
        val result = try {
            val response = ApiResponse.create(fetchData(current.next))
            when (response) {
                is ApiSuccessResponse -> {
                    // New ids go after those already loaded, keeping the server's order;
                    // duplicates are not removed.
                    val ids = ArrayList(current.ids).apply { addAll(getIds(response.body)) }
                    // Uses the response's total when it has one, else the stored total.
                    val total = response.totalCount ?: current.totalCount
                    // With 40 ids and a total of 100, next is 40. With 100 of 100, next is null,
                    // which marks the list as finished.
                    val next = ids.size.takeIf { it < total }
                    // One transaction keeps the id list and the saved items in step.
                    db.runInTransaction {
                        db.queryDao().insert(QueryResult(query, value, ids, total, next))
                        saveData(response.body)
                    }
                    Resource.success(next != null)
                }
                is ApiEmptyResponse -> Resource.success(false)
                is ApiErrorResponse -> Resource.error(response.errorMessage, true, Resource.Error(response.code))
            }
        } catch (e: IOException) {
            // Only IOException is caught here, so any other exception escapes run.
            Resource.error(e.message ?: "network error", true)
        }
        status.postValue(result)
    }
}
