package io.parking.core.data.zone

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ZoneService {

    /**
     * Zones within radius metres of the point, nearest first.
     */
    @GET("/v1/parking/zones")
    fun getNearbyZones(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("radius") radius: Int?
    ): LiveData<ApiResponse<List<Zone>>>

    /**
     * Zones with this number; several operators may use the same one. With a point, nearest first.
     */
    @GET("/v1/parking/zones")
    fun getZonesByNumber(
        @Query("number") number: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?
    ): LiveData<ApiResponse<List<Zone>>>

    @GET("/v1/parking/zones/{id}")
    fun getZone(@Path("id") id: Long): LiveData<ApiResponse<Zone>>

    @GET("/v1/parking/zones/{id}/availability")
    fun getZoneAvailability(@Path("id") id: Long): LiveData<ApiResponse<ZoneAvailability>>
}
