package app.ui.dialog

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.parkgenius.ParkGenius.R

/**
 * Shows the app's pending notifications, each on a channel of its own numbered from 303303, the
 * channels a later start removes.
 */
object NotificationHandler {
    const val FIRST_CHANNEL = 303303
    private var nextChannel = FIRST_CHANNEL

    val instance: NotificationHandler get() = this

    /**
     * One past the last channel used.
     */
    fun maxChannelId(): Int = nextChannel

    fun show(context: Context, message: String) {
        val id = nextChannel++
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(id.toString(), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, id.toString())
            .setSmallIcon(R.drawable.ic_offer)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
