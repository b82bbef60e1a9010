package search

import record.DataProvider

/**
 * The record providers searches draw on besides the engine (history, favorites).
 */
class GlobalDataProvidersRegistry {
    private val providers = mutableListOf<DataProvider>()

    fun register(provider: DataProvider) {
        if (provider !in providers) providers += provider
    }

    fun providers(): List<DataProvider> = providers
}
