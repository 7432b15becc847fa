package bg.georgi.sshterminal

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import bg.georgi.sshterminal.update.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the launcher does (README: `mvn -q test -Dtest=StartTest`) and prints what its
 * first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsHostListWithAppInitDone() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // The user's auto-update switch off: the real update server can't be reached from here.
        Updater.setAutoUpdate(app, false)
        HostStore.save(Host(name = "demo", address = "127.0.0.1", port = 2222, username = "user"))
        KnownHosts.put("127.0.0.1", 2222, "ssh-ed25519 SHA256:x")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        assertEquals(MainActivity::class.java, launcher)
        assertEquals("ssh-ed25519 SHA256:x", KnownHosts.get("127.0.0.1", 2222))
        assertTrue(SessionManager.sessions.isEmpty() && !AppLock.isLocked && Settings.fontSize > 0)
        val shown = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) shown += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("Първи екран (${activity.javaClass.simpleName}):\n  " + shown.joinToString("\n  "))
        assertTrue(shown.any { "demo" in it })
        // Android 13+: the launcher asks for the notifications' permission.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList(),
        )
    }
}
