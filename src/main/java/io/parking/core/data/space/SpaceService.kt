/*
 * Retrofit endpoints for a zone's spaces. getSpaces and getSpacesCall hit the same paged URL with
 * offset and limit. The first returns LiveData for NetworkBoundResource, and the second returns a
 * Call that the paging task executes synchronously.
 */
package io.parking.core.data.space

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SpaceService {

    @GET("/v1/parking/zones/{id}/spaces")
    fun getSpaces(
        @Path("id") zoneId: Long,
        @Query("offset") nextPage: Int = 0,
        @Query("limit") limit: Int = 20
    ): LiveData<ApiResponse<List<Space>>>

    @GET("/v1/parking/zones/{id}/spaces")
    fun getSpacesCall(
        @Path("id") zoneId: Long,
        @Query("offset") nextPage: Int = 0,
        @Query("limit") limit: Int = 20
    ): Call<List<Space>>

    /**
     * Same list URL filtered by number; it returns a list, and the repository stores the whole
     * list.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces")
    fun getSpaceByNumber(
        @Path("zoneId") zoneId: Long,
        @Query("number") number: String,
        @Query("locale") language: String = "en_US"
    ): LiveData<ApiResponse<List<Space>>>

    /**
     * Returns a single SpaceAvailability; locale is en_US when the caller omits it.
     */
    @GET("/v1/parking/zones/{zoneId}/spaces/{spaceId}")
    fun getSpaceAvailability(
        @Path("zoneId") zoneId: Long,
        @Path("spaceId") spaceId: Long,
        @Query("locale") language: String = "en_US"
    ): LiveData<ApiResponse<SpaceAvailability>>
}
