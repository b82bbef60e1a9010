package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.jurisdiction.Jurisdiction
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The signed-in user's vehicles.
 */
interface VehicleService {
    @GET("v1/vehicles")
    fun getAll(): LiveData<ApiResponse<List<Vehicle>>>

    /**
     * Where plates can come from: the subdivisions of the country (the country itself where it
     * has none), or with no country every country and subdivision.
     */
    @GET("v1/vehicles/jurisdictions")
    fun getJurisdictions(@Query("country") country: String?): LiveData<ApiResponse<List<Jurisdiction>>>

    @GET("v1/vehicles/{id}")
    fun get(@Path("id") id: Long): LiveData<ApiResponse<Vehicle>>

    @POST("v1/vehicles")
    fun create(@Body vehicle: VehicleRequest): LiveData<ApiResponse<Vehicle>>

    @PUT("v1/vehicles/{id}")
    fun update(@Path("id") id: Long, @Body vehicle: VehicleRequest): LiveData<ApiResponse<Vehicle>>

    @DELETE("v1/vehicles/{id}")
    fun delete(@Path("id") id: Long): LiveData<ApiResponse<Unit>>

    data class VehicleRequest(
        @SerializedName("nickname") val nickname: String?,
        @SerializedName("license_plate_number") val licensePlateNumber: String,
        @SerializedName("jurisdiction") val jurisdiction: Jurisdiction
    )
}
