/*
 * Holds the state of one card screen. setCardId posts an id into cardId, and card switches to the
 * repository's LiveData for that id, so observers of card follow the id set last. addCard wraps
 * the repository's add result so that each emission also updates loading. updateCard reads the
 * current value of card and sends its id with the new fields to the repository. deleteCard goes
 * straight to the repository by id.
 */
package app.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.config.AppConfig
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository

/**
 * We keep card state in the viewModel.
 */
class CardViewModel constructor(
        private val repository: CardRepository,
        private val preferences: AppConfig) : ViewModel() {

    // Card data for UI
    var selectedCard = MutableLiveData<Card>()
        private set
    /**
     * Id of the card loaded into [card].
     */
    private val cardId = MutableLiveData<Long>()

    /**
     * True if page is editable
     */
    var isEditable = true
    var isBusy: Boolean = false
        private set
    /**
     * The card for [cardId], loaded from the repository.
     */
    val card: LiveData<Resource<Card>> = Transformations.switchMap(cardId) { this.fetchCard(it) }
    /**
     * True while a card is being added.
     */
    val loading = MutableLiveData<Boolean>()

    init {
        // postValue sets the value later on the main thread, so loading.value can still be null
        // right after construction.
        loading.postValue(false)
    }

    private fun fetchCard(cardId: Long?): LiveData<Resource<Card>> {
        // A null id gives an AbsentLiveData, and the repository is not called.
        return if (cardId == null) AbsentLiveData.create() else repository.getCardById(
                cardId)
    }


    private fun updateLoading(resource: Resource<Card>)
            : Resource<Card> {
        // Only LOADING sets loading to true; every other status sets it to false.
        when (resource.status) {
            Status.LOADING -> loading.postValue(true)
            else -> loading.postValue(false)
        }
        return resource
    }

    fun deleteCard(cardId: Long): LiveData<Resource<Card>> {
        return repository.delete(cardId)
    }

    fun addCard(cardNumber: String, expiryMonth: Int?, expiryYear: Int, securityCode : String,
                address: String?, zipCode: String?): LiveData<Resource<Card>> {
        val resourceLiveData = repository.addNew(
                cardNumber, expiryMonth, expiryYear, securityCode, address, zipCode, preferences.getPciRegion())
        // The mapping runs only while the returned LiveData is observed, so loading changes only
        // if the caller observes this result.
        return Transformations.map(resourceLiveData) { this.updateLoading(it) }
    }

    fun setCardId(id: Long) {
        // The id reaches the switchMap later, on the main thread; if this is called twice quickly,
        // only the last id may be delivered.
        cardId.postValue(id)
    }

    fun updateCard(expiryMonth: Int?, expiryYear: Int?, securityCode : String?,
                   address: String?, zipCode: String?): LiveData<Resource<Card>> {
        // card.value is filled only while card has an observer and has loaded data.
        val card = card.value
        return if (card?.data != null) {
            repository.update(card.data!!.id, securityCode, expiryMonth, expiryYear,
                    address, zipCode)
        } else {
            // With no loaded card, nothing is sent to the repository and an absent LiveData is
            // returned.
            AbsentLiveData.create()
        }
    }
}
