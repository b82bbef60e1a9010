package io.parking.core.data.rate

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RateService {

    /**
     * type is "vehicle" or "space"; id is the vehicle's or the space's id.
     */
    @GET("/v1/parking/zones/{zoneId}/rate")
    fun getRateForZone(
        @Path("zoneId") zoneId: Long,
        @Query("type") type: String,
        @Query("id") id: Long
    ): LiveData<ApiResponse<Rate>>

    /**
     * The rate for extending a session: its zone's rate for its space or vehicle.
     */
    @GET("/v1/parking/sessions/{sessionId}/rate")
    fun getRateForSession(@Path("sessionId") sessionId: Long): LiveData<ApiResponse<Rate>>
}
