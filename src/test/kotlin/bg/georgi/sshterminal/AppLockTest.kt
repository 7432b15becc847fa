package bg.georgi.sshterminal

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.widget.TextView
import bg.georgi.sshterminal.update.Updater
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    @Before
    fun setUp() {
        Updater.setAutoUpdate(app, false)
        // AppLock is process-wide and the test JVM keeps it between tests: start it as a new process would.
        for ((name, value) in mapOf("locked" to true, "lockShowing" to false))
            AppLock::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun lockCoversTheAppUntilAuthenticated() {
        Settings.appLock = true
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(LockActivity::class.java.name, intent.component?.className)
        val lock = Robolectric.buildActivity(LockActivity::class.java, intent).setup().get()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Твърде много опити")
        idle()
        assertFalse(lock.isFinishing)
        assertEquals("Твърде много опити", lock.findViewById<TextView>(R.id.message).text.toString())
        assertTrue(AppLock.isLocked)
        lock.onBackPressedDispatcher.onBackPressed()
        assertFalse(lock.isFinishing)

        lock.findViewById<TextView>(R.id.unlock).performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(lock.isFinishing)
        assertFalse(AppLock.isLocked)
    }

    @Test
    fun lockSwitchChangesOnlyAfterAuthentication() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = settings.findViewById<MaterialSwitch>(R.id.appLock)
        // A device without a screen lock refuses to turn it on.
        biometrics.setCanAuthenticate(false)
        switch.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Първо задай заключване на екрана"))
        assertFalse(Settings.appLock || switch.isChecked)

        biometrics.setCanAuthenticate(true)
        switch.performClick()
        idle()
        ShadowBiometricPrompt.cancelCurrentSession()
        idle()
        assertFalse(Settings.appLock || switch.isChecked)
        switch.performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(Settings.appLock && switch.isChecked)

        settings.findViewById<TextView>(R.id.generateKey).performClick()
        assertEquals(KeyGenActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
