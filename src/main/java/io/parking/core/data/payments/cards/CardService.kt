/*
 * Retrofit endpoints to list, read, add, change and delete the user's saved cards. Each returns a
 * LiveData of ApiResponse, which CardRepository turns into a Resource with toResource.
 */
package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * The signed-in user's saved cards.
 */
interface CardService {
    /**
     * Body of the add call, which carries the full number and CVV. The month may be null, while
     * the year and pciRegion must be given.
     */
    data class NewCard(
        val number: String,
        val month: Int?,
        val year: Int,
        val cvv: String,
        val name: String?,
        val zip: String?,
        val pciRegion: String
    )

    /**
     * Every field is nullable, and CardRepository.update passes its arguments into it unchanged.
     */
    data class CardUpdate(val cvv: String?, val month: Int?, val year: Int?, val name: String?, val zip: String?)

    @GET("/v1/payments/cards")
    fun getCards(): LiveData<ApiResponse<List<Card>>>

    @GET("/v1/payments/cards/{id}")
    fun getCard(@Path("id") id: Long): LiveData<ApiResponse<Card>>

    @POST("/v1/payments/cards")
    fun addCard(@Body card: NewCard): LiveData<ApiResponse<Card>>

    @PUT("/v1/payments/cards/{id}")
    fun updateCard(@Path("id") id: Long, @Body update: CardUpdate): LiveData<ApiResponse<Card>>

    /**
     * The delete call is typed to answer with a Card body, just as the read, add and update calls
     * are.
     */
    @DELETE("/v1/payments/cards/{id}")
    fun deleteCard(@Path("id") id: Long): LiveData<ApiResponse<Card>>
}
