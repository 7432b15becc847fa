package bg.georgi.sshterminal.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/** Checks a downloaded APK and hands it to the platform installer. */
object UpdateInstaller {

    internal const val EXTRA_VERSION_CODE = "self_update.versionCode"
    internal const val EXTRA_VERSION_NAME = "self_update.versionName"

    @Suppress("DEPRECATION")
    private val signerFlags =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    /**
     * Null when [file] is an APK of this app's package with [versionCode], signed by the app's own
     * signers where the platform reports them; otherwise the reason it is refused.
     */
    fun verify(context: Context, file: File, versionCode: Long): String? {
        val pm = context.packageManager
        val own = signers(pm.getPackageInfo(context.packageName, signerFlags))
        // The file's signers are asked for only when the platform reports the app's own.
        val apk = pm.getPackageArchiveInfo(file.path, if (own != null) signerFlags else 0)
            ?: return "Изтегленият файл не е валиден APK"
        val code = PackageInfoCompat.getLongVersionCode(apk)
        return when {
            apk.packageName != context.packageName -> "APK файлът е на друго приложение (${apk.packageName})"
            code != versionCode -> "APK файлът е с версия $code вместо $versionCode"
            own != null && signers(apk) != own -> "APK файлът е подписан с друг ключ"
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<Signature>? =
        (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures)
            ?.takeIf { it.isNotEmpty() }?.toSet()

    /** Whether the user lets this app install packages. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Writes the APK into an installer session and commits it; the outcome arrives at
     * [InstallStatusReceiver].
     */
    fun install(context: Context, file: File, info: UpdateInfo) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            file.inputStream().use { input ->
                session.openWrite(file.name, 0, file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val status = Intent(context, InstallStatusReceiver::class.java)
                .putExtra(EXTRA_VERSION_CODE, info.versionCode)
                .putExtra(EXTRA_VERSION_NAME, info.versionName)
            // Mutable: the platform adds the status extras to this intent.
            val pending = PendingIntent.getBroadcast(
                context, id, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
    }
}
