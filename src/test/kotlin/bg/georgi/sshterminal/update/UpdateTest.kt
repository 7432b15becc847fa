package bg.georgi.sshterminal.update

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import bg.georgi.sshterminal.MainActivity
import bg.georgi.sshterminal.R
import bg.georgi.sshterminal.SettingsActivity
import bg.georgi.sshterminal.stubs.UpdateServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Self-update against the update-server stand-in. Updater sets itself up once per process,
 * and Robolectric keeps one class loader for all classes of the same configuration: the
 * instrumented package gives this class a class loader, and so an Updater, of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.RecordingSession::class], instrumentedPackages = ["bg.georgi.sshterminal.update"])
class UpdateTest {
    /** Robolectric's installer session, also keeping the bytes written into it. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
            val session = super.openWrite(name, offsetBytes, lengthBytes)
            return object : FilterOutputStream(written) { override fun close() = session.close() }
        }
        companion object { val written = ByteArrayOutputStream() }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${Updater.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun checkNowDownloadsInstallsAndFollowsTheInstaller() {
        Updater.setAutoUpdate(app, false)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = UpdateServer.buildApk(4, "1.4.0")
        UpdateServer(apk, 4, "1.4.0").use { server ->
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            Updater.init(main.get(), server.checkUrl, R.drawable.ic_stat)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
            val screen = settings.get()
            val action = screen.findViewById<Button>(R.id.updateCheck)
            assertEquals("Провери сега", action.text)
            action.performClick()
            await { Updater.state.value.let { it is UpdateState.Ready || it is UpdateState.Failed } }
            val ready = Updater.state.value
            assertTrue("$ready", ready is UpdateState.Ready && ready.info.versionCode == 4L)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.updateBanner).visibility)
            assertEquals("Налична е версия 1.4.0", screen.findViewById<TextView>(R.id.updateTitle).text)
            assertEquals("Версия 1.4.0 е изтеглена.", screen.findViewById<TextView>(R.id.updateStatus).text)

            assertEquals("Обнови сега", action.text)
            action.performClick()
            val sent = { shadowOf(app).broadcastIntents.lastOrNull { it.component?.className == InstallStatusReceiver::class.java.name } }
            await { sent() != null && Updater.state.value !is UpdateState.Installing }
            assertArrayEquals(apk.readBytes(), RecordingSession.written.toByteArray())
            assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
            // Robolectric's session sends the receiver's intent bare; the platform's answers are added below.
            val status = Intent(sent())
            assertEquals(4L, status.getLongExtra(UpdateInstaller.EXTRA_VERSION_CODE, 0))

            // The installer asks for a confirmation while the app is in view: it opens at once.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm)
            InstallStatusReceiver().onReceive(app, status)
            assertTrue(Updater.state.value is UpdateState.Ready)
            assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
            // In the background it becomes a notification whose tap installs.
            settings.pause().stop()
            main.pause().stop()
            assertFalse(Updater.foreground)
            InstallStatusReceiver().onReceive(app, status)
            assertTrue(Updater.state.value is UpdateState.Ready)
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(R.drawable.ic_stat, shown.smallIcon.resId)
            assertEquals("self_update.action.INSTALL", shadowOf(shown.contentIntent).savedIntent.action)

            status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
            InstallStatusReceiver().onReceive(app, status)
            assertEquals(UpdateState.Failed("INSTALL_FAILED_UPDATE_INCOMPATIBLE"), Updater.state.value)
        }
    }

    @Test
    fun policyTakesOnlyNewerRunnableUpdatesFromAcceptableAddresses() {
        val info = UpdateInfo(4, "1.4.0", "", "update.apk", minSdk = 30, size = 1, sha256 = "")
        assertTrue(UpdatePolicy.isNewer(info, 3, 30))
        assertFalse(UpdatePolicy.isNewer(info, 4, 35))
        assertFalse(UpdatePolicy.isNewer(info, 3, 29))

        val check = "https://updates.example/app/check?v=3"
        assertEquals("https://updates.example/app/update.apk", UpdatePolicy.resolveApkUrl(check, "update.apk", false))
        assertEquals("https://cdn.example/a.apk", UpdatePolicy.resolveApkUrl(check, "https://cdn.example/a.apk", false))
        assertNull(UpdatePolicy.resolveApkUrl(check, "http://cdn.example/a.apk", false))
        assertNull(UpdatePolicy.resolveApkUrl("http://127.0.0.1:8080/check", "a.apk", false))
        assertEquals("http://127.0.0.1:8080/a.apk", UpdatePolicy.resolveApkUrl("http://127.0.0.1:8080/check", "a.apk", true))
        assertNull(UpdatePolicy.resolveApkUrl(check, "file:///sdcard/a.apk", true))
        assertNull(UpdatePolicy.resolveApkUrl(check, "https://bad host/a.apk", true))
    }

    @Test
    fun aFileThatDiffersFromTheAnnouncementIsRefused() = runBlocking {
        val apk = UpdateServer.buildApk(4, "1.4.0")
        UpdateServer(apk, 4, "1.4.0").use { server ->
            assertNull(UpdateClient.fetch(server.checkUrl, 4, 35, "test"))
            val info = UpdateClient.fetch(server.checkUrl, 3, 35, "test")!!
            val url = UpdatePolicy.resolveApkUrl(server.checkUrl, info.apkUrl, true)!!
            val dir = File(app.cacheDir, "dl")
            for (bad in listOf(info.copy(sha256 = "0".repeat(64)), info.copy(size = info.size + 1))) {
                val e = runCatching { UpdateClient.download(url, bad, File(dir, "u.apk"), "test") {} }.exceptionOrNull()
                assertTrue("$e", e is IOException)
                assertEquals(emptyList<String>(), dir.list()!!.toList())
            }
            val progress = mutableListOf<Int?>()
            UpdateClient.download(url, info, File(dir, "u.apk"), "test") { progress += it }
            assertArrayEquals(apk.readBytes(), File(dir, "u.apk").readBytes())
            assertEquals(100, progress.last())
            // What the installer would be handed is checked against the announcement too.
            assertEquals("APK файлът е с версия 4 вместо 5", UpdateInstaller.verify(app, File(dir, "u.apk"), 5))
            assertEquals("Изтегленият файл не е валиден APK", UpdateInstaller.verify(app, File("pom.xml"), 4))
        }
    }
}
