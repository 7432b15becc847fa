/*
 * Counts started activities and sets the lock flag once that count reaches zero, so the next
 * activity start opens LockActivity; authenticate() clears the flag through BiometricPrompt. The
 * flags expectingExternal and prompting stop a relock while an external Intent or a prompt briefly
 * hides the app. The flag lockShowing stops a second lock screen from being launched until
 * lockScreenClosed() runs.
 */
package bg.georgi.sshterminal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Guards the app behind device auth (biometric/PIN). A process-wide lifecycle
 * observer shows [LockActivity] whenever the app returns to the foreground
 * while the setting is on. [LockActivity] itself is not lockable, so there is
 * no loop.
 */
object AppLock : Application.ActivityLifecycleCallbacks {

    /**
     * Starts true, so a cold start is locked whenever the setting is on.
     */
    private var locked = true

    /**
     * Both must hold, so turning the setting off unlocks at once without touching the flag.
     */
    val isLocked: Boolean
        get() = Settings.appLock && locked

    /**
     * Accepts either a weak-class biometric or the device PIN, pattern or password.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Number of activities started but not yet stopped; zero means no activity of this app is
     * visible.
     */
    private var started = 0
    private var expectingExternal = false
    private var lockShowing = false

    /** True while a BiometricPrompt is on screen; blocks re-locking meanwhile. */
    var prompting = false
        private set

    fun init(app: Application) = app.registerActivityLifecycleCallbacks(this)

    fun available(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** Call right before launching an external Intent whose result we re-enter on. */
    fun allowExternalOnce() {
        expectingExternal = true
    }

    fun markUnlocked() {
        locked = false
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        onResult: (ok: Boolean, error: CharSequence?) -> Unit,
    ) {
        prompting = true
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false
                locked = false
                onResult(true, null)
            }

            // A failed or cancelled prompt leaves locked unchanged, so the lock screen stays up.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                prompting = false
                onResult(false, errString)
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Пръстов отпечатък или заключването на екрана")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(info)
    }

    internal fun lockScreenClosed() {
        lockShowing = false
    }

    override fun onActivityStarted(activity: Activity) {
        // Any start uses up the allowance from allowExternalOnce(), so it covers exactly one trip
        // away and back.
        started++
        expectingExternal = false
        if (isLocked && activity !is LockActivity && !lockShowing) {
            lockShowing = true
            activity.startActivity(
                Intent(activity, LockActivity::class.java)
            )
            // Never flash a previous UI frame before the lock screen.
            @Suppress("DEPRECATION")
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Moving from activity A to B starts B before A stops, so the count goes 1, 2, 1 and never
        // reaches zero; a rotation is excluded by isChangingConfigurations.
        started--
        if (started == 0 && !activity.isChangingConfigurations &&
            !expectingExternal && !prompting
        ) {
            locked = true
        }
    }

    override fun onActivityCreated(activity: Activity, saved: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
