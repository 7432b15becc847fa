package bg.georgi.sshterminal.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

/** The installer session's outcome, from [UpdateInstaller.install]. */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (Updater.foreground && confirm != null) {
                    // The app is in view: the platform's confirmation opens at once.
                    Updater.awaitingUser()
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    Updater.onNeedsConfirmation(
                        context,
                        intent.getLongExtra(UpdateInstaller.EXTRA_VERSION_CODE, 0L),
                        intent.getStringExtra(UpdateInstaller.EXTRA_VERSION_NAME).orEmpty(),
                    )
                }
            }
            else -> Updater.onInstallFailed(
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Инсталирането не бе успешно (код $status)"
            )
        }
    }
}

/** After the app was replaced (an update applied): removes the downloaded files. */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Updater.onPackageReplaced(context)
    }
}
