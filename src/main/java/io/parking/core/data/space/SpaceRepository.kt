/*
 * Serves spaces and their availability as LiveData Resources built on NetworkBoundResource. Each
 * one shows a database query, uses shouldFetch to decide on a network call, and writes the result
 * through SpaceDao so the database LiveData emits again. getSpaces also stores a QueryResult under
 * queryKey and the zone id. nextPage passes that same key to FetchNextPageTask to load later
 * offsets on the network executor.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData

import io.parking.core.data.AppExecutors
import io.parking.core.data.CachePolicy
import io.parking.core.data.NetworkBoundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.getDistinct
import io.parking.core.data.query.FetchNextPageTask
import io.parking.core.data.query.QueryDao
import io.parking.core.data.query.QueryResult

import app.ui.dialog.LocaleHelper

import retrofit2.Response

import java.io.IOException

class SpaceRepository(
    val appExecutors: AppExecutors,
    val dao: SpaceDao,
    val service: SpaceService,
    val queryDao: QueryDao,
    val db: ParkingDb
) {

    /**
     * Only the first request uses this limit. getSpacesCall in nextPage passes no limit, so later
     * pages use the service default of 20.
     */
    val pageSize = 100
    val queryKey = "space"

    fun getSpaces(zoneId: Long): LiveData<Resource<List<Space>>> {
        return getDistinct(object : NetworkBoundResource<List<Space>, List<Space>>(appExecutors) {
            override fun saveCallResult(item: List<Space>) {
                // When there is no apiResponse, no QueryResult is written, but the spaces are
                // still saved below.
                apiResponse?.let { api ->
                    val count = api.totalCount ?: item.size
                    // next is the offset of the following page. With a total of 250 and 100 items
                    // it is 100. With a total of 100 it is null, meaning no more pages. A missing
                    // totalCount also gives null.
                    val next = item.size.takeIf { it < count }
                    queryDao.insert(
                        QueryResult(
                            queryKey,
                            zoneId.toString(),
                            arrayListOf<Long>().apply { addAll(item.map { it.id }) },
                            count,
                            next
                        )
                    )
                }
                dao.insert(zoneId, *item.toTypedArray())
            }

            override fun shouldFetch(data: List<Space>?): Boolean {
                // Fetches only when no space in the zone is newer than the cutoff, since getAll
                // filters out older rows.
                return data.isNullOrEmpty()
            }

            override fun loadFromDb(): LiveData<List<Space>> {
                return dao.getAll(zoneId, cachePolicy.minValidTime())
            }

            override fun createCall(): LiveData<ApiResponse<List<Space>>> {
                return service.getSpaces(zoneId, limit = pageSize)
            }

        }.asLiveData())
    }

    fun nextPage(zoneId: Long): LiveData<Resource<Boolean>> {
        val task = object : FetchNextPageTask<List<Space>>(queryKey, zoneId.toString(), db) {
            @Throws(IOException::class)
            override fun fetchData(nextToken: Int?): Response<List<Space>> {
                // A null token means no further page, so this returns a successful empty response
                // without a network call.
                return if (nextToken == null) Response.success(null) else
                    service.getSpacesCall(zoneId, nextToken).execute()
            }

            override fun saveData(items: List<Space>) {
                dao.insert(zoneId, *items.toTypedArray())
            }

            override fun getIds(items: List<Space>): List<Long> = items.map { it.id }
        }
        // Runs on the network executor, and the caller watches progress through taskStatus.
        appExecutors.networkIO().execute(task)
        return task.taskStatus
    }

    fun getSpaceByNumber(zoneId: Long, number: String): LiveData<Resource<Space>> {
        return object : NetworkBoundResource<Space, List<Space>>(appExecutors, CachePolicy.WEEK) {
            override fun saveCallResult(item: List<Space>) {
                dao.insert(zoneId, *item.toTypedArray())
            }

            override fun shouldFetch(data: Space?): Boolean {
                // Always fetches, even when a cached row exists; the cached row is shown
                // meanwhile. The stored row is looked up by zone and number with no age limit.
                return true
            }

            override fun loadFromDb(): LiveData<Space> {
                return dao.getSpaceByNumber(zoneId, number)
            }

            override fun createCall(): LiveData<ApiResponse<List<Space>>> {
                // Sends the app's current locale rather than the service default.
                return service.getSpaceByNumber(zoneId, number, LocaleHelper.currentLocale())
            }
        }.asLiveData()
    }

    fun getSpaceAvailability(zoneId: Long, spaceId: Long, locale: String): LiveData<Resource<SpaceAvailability>> {
        return object : NetworkBoundResource<SpaceAvailability, SpaceAvailability>(appExecutors, CachePolicy.MINUTE) {
            override fun saveCallResult(item: SpaceAvailability) {
                // Stamping updated lets loadFromDb's MINUTE-policy cutoff treat this row as fresh.
                item.updated = System.currentTimeMillis()
                dao.insert(item)
            }

            override fun shouldFetch(data: SpaceAvailability?): Boolean {
                // Fetches only when no availability row is newer than the cutoff.
                return data == null
            }

            override fun loadFromDb(): LiveData<SpaceAvailability> {
                return dao.getSpaceAvailability(spaceId, cachePolicy.minValidTime())
            }

            override fun createCall(): LiveData<ApiResponse<SpaceAvailability>> {
                return service.getSpaceAvailability(zoneId, spaceId, locale)
            }

        }.asLiveData()
    }


}
