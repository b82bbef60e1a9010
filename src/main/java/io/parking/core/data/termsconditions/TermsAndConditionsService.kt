package io.parking.core.data.termsconditions

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface TermsAndConditionsService {

    data class Acceptance(val ids: List<String>)

    /** The documents in force. */
    @GET("v1/terms")
    fun getDocuments(): Call<List<TermsAndConditions>>

    /** The documents in force that the signed-in user has not accepted. */
    @GET("v1/terms/unaccepted")
    fun getUnacceptedDocuments(): Call<List<TermsAndConditions>>

    @POST("v1/terms/accept")
    fun accept(@Body acceptance: Acceptance): Call<Unit>
}
