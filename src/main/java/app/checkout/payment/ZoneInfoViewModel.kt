/*
 * Loads a zone and the user's cards and wallets for the id given to setZoneId. Zone and wallet
 * loads restart on each new id. Cards reload whenever the zone resource emits, though the
 * repository call does not use the zone. The user is loaded on demand, apart from the id.
 */
package app.checkout.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository

class ZoneInfoViewModel(
        zoneRepository: ZoneRepository,
        private val cardRepository: CardRepository,
        private val walletRepository: WalletRepository,
        private val userRepository: UserRepository
) : ViewModel() {

    private val zoneId = MutableLiveData<Long>()
    val zone: LiveData<Resource<Zone>> = zoneId.switchMap { loadZone(zoneRepository, it) }
    val cards: LiveData<Resource<List<Card>>> = zone.switchMap { loadCards(it) }
    val wallets: LiveData<Resource<List<Wallet>>> = zoneId.switchMap { loadWallets(it) }

    private fun loadCards(zoneResource: Resource<Zone>?) = cardRepository.getAll()

    private fun loadWallets(zoneId: Long?) = walletRepository.getWallets()

    /**
     * A null id maps to AbsentLiveData, so the zone stream stays defined without a repository
     * query.
     */
    private fun loadZone(zoneRepository: ZoneRepository, zoneIdValue: Long?): LiveData<Resource<Zone>> =
            if (zoneIdValue == null) AbsentLiveData.create() else zoneRepository.getZoneById(zoneIdValue)

    fun loadUser(forceFetch: Boolean): LiveData<Resource<User>> = userRepository.load(forceFetch)

    fun setZoneId(id: Long) {
        // postValue applies the id later on the main thread, so the zone and wallet loads start
        // after that dispatch, not during this call.
        zoneId.postValue(id)
    }
}
