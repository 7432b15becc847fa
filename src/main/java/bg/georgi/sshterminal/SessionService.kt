package bg.georgi.sshterminal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service, който „носи“ процеса, докато има поне една жива SSH сесия. Не съдържа
 * самите сесии (те са в [SessionManager]); само поддържа процеса и показва постоянна
 * нотификация с броя сесии и бутон за затваряне на всички.
 */
class SessionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on the first start only; startForeground must follow startForegroundService within the
     * system's time limit.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel(this)
        val notification = build(this)
        // From Android 14 the foreground service type must be passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // От API 34 се подава изричен тип на foreground service-а (specialUse).
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A plain start that finds no sessions left stops the service straight away; otherwise it
        // answers the start with startForeground (the manifest gives the type).
        when (intent?.action) {
            ACTION_CLOSE_ALL -> {
                // closeAll() already stops the service through syncService once the list empties;
                // stopSelf repeats the stop.
                SessionManager.closeAll()
                stopSelf()
            }
            else -> if (SessionManager.sessions.isEmpty()) stopSelf() else startForeground(NOTIFICATION_ID, build(this))
        }
        // The service is not recreated after the process is killed, because the sessions do not
        // survive that.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "sessions"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_CLOSE_ALL = "bg.georgi.sshterminal.CLOSE_ALL"

        /** Публично, за да може и [SessionManager] да обнови статуса. */
        fun refresh(context: Context) {
            // Creating an existing channel again does not reset it, so this can run on every
            // refresh.
            createChannel(context)
            val notification = build(context)
            context.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification)
        }

        private fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Активни сесии",
                NotificationManager.IMPORTANCE_LOW, // без звук/вибрация — само статус+индикатор
            )
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        private fun build(context: Context): Notification {
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, TerminalActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val closeAll = PendingIntent.getService(
                context,
                1,
                Intent(context, SessionService::class.java).setAction(ACTION_CLOSE_ALL),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The count is read when the notification is built; refresh rebuilds it after each
            // change.
            val count = SessionManager.sessions.size
            // The ongoing flag stops the user from swiping it away, and updates do not alert
            // again.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("SSH Терминал")
                .setContentText("Активни сесии: $count")
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, "Затвори всички", closeAll)
                .build()
        }
    }
}
