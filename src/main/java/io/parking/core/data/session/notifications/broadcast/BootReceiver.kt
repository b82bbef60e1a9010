package io.parking.core.data.session.notifications.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dagger.android.AndroidInjection

/**
 * Receives the device's boot. The first commit holds only its members injector, which hands it
 * the shared preferences; no code of the app says what it does with them after a boot.
 */
class BootReceiver : BroadcastReceiver() {

    lateinit var sharedPreferences: SharedPreferences

    override fun onReceive(context: Context, intent: Intent) {
        AndroidInjection.inject(this, context)
    }
}
