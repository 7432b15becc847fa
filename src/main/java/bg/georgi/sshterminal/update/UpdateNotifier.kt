package bg.georgi.sshterminal.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

/** The updater's notification. */
object UpdateNotifier {

    private const val CHANNEL_ID = "self_update"
    // SessionService's notification is 1.
    private const val NOTIFICATION_ID = 2

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Posts the notification. With [installAction], tapping it opens the launcher activity with
     * the install action that [Updater] handles.
     */
    fun show(context: Context, title: String, text: String, installAction: Boolean) {
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(Updater.prefs(context).getInt(Updater.KEY_ICON, 0))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        if (installAction) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                it.action = "self_update.action.INSTALL"
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                )
            }
        }
        context.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, builder.build())
    }
}
