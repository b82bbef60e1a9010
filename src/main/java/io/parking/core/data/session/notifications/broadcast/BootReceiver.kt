package io.parking.core.data.session.notifications.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dagger.android.AndroidInjection

/**
 * Receives the device's boot. Its members injector hands it the shared preferences; nothing
 * else is done with them after a boot.
 */
class BootReceiver : BroadcastReceiver() {

    lateinit var sharedPreferences: SharedPreferences

    override fun onReceive(context: Context, intent: Intent) {
        AndroidInjection.inject(this, context)
    }
}
