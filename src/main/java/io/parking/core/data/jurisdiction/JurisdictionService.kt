/*
 * Retrofit declaration of the endpoint that returns the countries as a LiveData of ApiResponse.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import retrofit2.http.GET

interface JurisdictionService {

    @GET("/v1/jurisdictions/countries")
    fun getCountries(): LiveData<ApiResponse<List<Jurisdiction>>>
}
