package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource

/**
 * A rate repository without a server: every zone costs 1.00 per 15 minutes up to 4 hours, with a
 * one-hour shortcut.
 */
class MockRateRepository {

    fun getRateForZone(zoneId: Long, type: Rate.Type, id: Long): LiveData<Resource<Rate>> =
        MutableLiveData(Resource.success(rate()))

    private fun rate() = Rate(
        currency = "USD",
        maxDuration = 240,
        blockChains = listOf(Rate.BlockChain(blocks = listOf(Rate.Block(name = "standard", parkingFee = 1f, increment = 15)))),
        shortcuts = listOf(Rate.Shortcut(name = "1h", label = "1 hour", parkingFee = 4f, duration = 60))
    )
}
