package io.parking.core.data.auth

import android.content.SharedPreferences

/**
 * Keeps the card store's token of the signed-in user.
 */
class PCITokenRepository(private val preferences: SharedPreferences) {
    fun save(token: String) {
        preferences.edit().putString(KEY, token).apply()
    }

    private companion object {
        const val KEY = "pci_token"
    }
}
