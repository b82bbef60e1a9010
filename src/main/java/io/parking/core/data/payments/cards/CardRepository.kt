package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.toResource

/**
 * The user's cards, always read from the server: the card number and CVV go there once and are
 * never kept. A card's [Card.name] is the nickname given when adding or editing it.
 */
class CardRepository(private val service: CardService) {

    fun getAll(): LiveData<Resource<List<Card>>> = service.getCards().toResource()

    fun getCardById(id: Long): LiveData<Resource<Card>> = service.getCard(id).toResource()

    fun delete(id: Long): LiveData<Resource<Card>> = service.deleteCard(id).toResource()

    fun addNew(number: String, month: Int?, year: Int, cvv: String, name: String?, zip: String?, pciRegion: String): LiveData<Resource<Card>> =
        service.addCard(CardService.NewCard(number, month, year, cvv, name, zip, pciRegion)).toResource()

    fun update(id: Long, cvv: String?, month: Int?, year: Int?, name: String?, zip: String?): LiveData<Resource<Card>> =
        service.updateCard(id, CardService.CardUpdate(cvv, month, year, name, zip)).toResource()
}
