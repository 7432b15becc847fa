package bg.georgi.sshterminal.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-app updater. Checks the configured endpoint when the app comes to the
 * foreground, downloads and verifies the APK, and hands it to the installer.
 */
object Updater {

    private const val PREFS = "self_update"
    private const val KEY_AUTO = "auto"
    private const val KEY_LAST_CHECK = "lastCheck"
    private const val KEY_NOTICE = "notice"
    const val KEY_ICON = "icon"
    private const val DIR = "self-update"
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private const val CHECK_INTERVAL_MS = 60 * 60 * 1000L

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state = _state.asStateFlow()

    private val _autoUpdate = MutableStateFlow(true)
    val autoUpdate = _autoUpdate.asStateFlow()

    private val _lastCheck = MutableStateFlow(0L)
    val lastCheck = _lastCheck.asStateFlow()

    // One check/download at a time; a check started while another runs is a no-op.
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Work starts on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var initialized = false
    private var isBusy: () -> Boolean = { false }
    private var checkUrl: String = ""

    /** Self-update only makes sense for builds with an endpoint configured. */
    val enabled: Boolean
        get() = checkUrl.isNotBlank()

    @Volatile
    private var ready: Pair<UpdateInfo, File>? = null

    @Volatile
    internal var foreground = false
        private set

    fun init(activity: Activity, checkUrl: String, smallIcon: Int, isBusy: () -> Boolean = { false }) {
        this.checkUrl = checkUrl
        this.isBusy = isBusy
        // URL and isBusy are refreshed on every call, but the callbacks are registered only once.
        // Registering them twice would double the started count.
        if (initialized) return
        initialized = true
        val app = activity.application
        val prefs = prefs(app)
        prefs.edit().putInt(KEY_ICON, smallIcon).apply()
        _autoUpdate.value = prefs.getBoolean(KEY_AUTO, true)
        _lastCheck.value = prefs.getLong(KEY_LAST_CHECK, 0L)
        UpdateNotifier.ensureChannel(app)
        Lifecycle(app).also {
            app.registerActivityLifecycleCallbacks(it)
            it.attach(activity)
        }
    }

    fun setAutoUpdate(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO, on).apply()
        _autoUpdate.value = on
    }

    /**
     * Checks for an update, downloads and verifies the APK. When the app is in
     * the background, installs it if auto-update is on. No-op when updates
     * aren't configured or a check/download is already running.
     */
    suspend fun check(context: Context) {
        if (!enabled) return
        // tryLock, not lock, so overlapping callers return immediately instead of queueing a
        // second check.
        if (!mutex.tryLock()) return
        val app = context.applicationContext
        // Set only on the success path, so failures and UpToDate never reach the install below.
        var installNow = false
        try {
            _state.value = UpdateState.Checking
            val current = currentVersionCode(app)
            val info = UpdateClient.fetch(
                checkUrl, current, Build.VERSION.SDK_INT,
                userAgent = userAgent(app),
            )
            val now = System.currentTimeMillis()
            // Recorded only after fetch returns, so a fetch that throws leaves lastCheck unchanged
            // and the next foreground retries.
            prefs(app).edit().putLong(KEY_LAST_CHECK, now).apply()
            _lastCheck.value = now
            // With no newer version, any earlier download is dropped so it can't be installed.
            if (info == null || !UpdatePolicy.isNewer(info, current, Build.VERSION.SDK_INT)) {
                ready = null
                clearDownloads(app)
                _state.value = UpdateState.UpToDate
                return
            }
            // Resolve the APK location against the check URL; null means it
            // isn't acceptable.
            val apkUrl = UpdatePolicy.resolveApkUrl(checkUrl, info.apkUrl, isDebuggable(app))
                ?: throw IOException("\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u0435\u043d \u0430\u0434\u0440\u0435\u0441 \u043d\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435\u0442\u043e (\u043d\u0443\u0436\u0435\u043d \u0435 HTTPS)")
            // The version code is in the name, e.g. update-42.apk.
            val file = File(dir(app), "update-${info.versionCode}.apk")
            _state.value = UpdateState.Downloading(info, null)
            UpdateClient.download(apkUrl, info, file, userAgent = userAgent(app)) { p ->
                _state.value = UpdateState.Downloading(info, p)
            }
            // verify returns an error message, or null when the APK is acceptable. A rejected file
            // is deleted so it is never kept as ready.
            UpdateInstaller.verify(app, file, info.versionCode)?.let {
                file.delete()
                throw IOException(it)
            }
            // Keep only the newest APK.
            dir(app).listFiles()?.forEach { if (it != file) it.delete() }
            ready = info to file
            _state.value = UpdateState.Ready(info)
            installNow = true
        } catch (e: CancellationException) {
            _state.value = UpdateState.Idle
            throw e
        } catch (e: Exception) {
            _state.value = UpdateState.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on every exit, including the early UpToDate return and cancellation, so the
            // lock is never left held.
            mutex.unlock()
        }
        // Install after releasing the lock. Skipped while the app is visible;
        // the install then starts when the app goes to the background.
        if (installNow && !foreground) installIfAuto(app)
    }

    /** Installs the downloaded update, checking for one first if none is ready. */
    suspend fun installNow(context: Context) {
        // An in-flight check finishes first and may already hold the APK.
        if (ready == null && mutex.isLocked) mutex.withLock { }
        if (ready == null) check(context)
        install(context.applicationContext, userInitiated = true)
    }

    private suspend fun checkIfDue(context: Context) {
        if (!_autoUpdate.value) return
        // A lastCheck of 0 (never checked) makes the first foreground check due at once.
        if (System.currentTimeMillis() - _lastCheck.value < CHECK_INTERVAL_MS) return
        check(context)
    }

    private suspend fun installIfAuto(context: Context) {
        // Only the Ready state installs. Failed or NeedsPermission states do not retry on their
        // own.
        if (_autoUpdate.value && _state.value is UpdateState.Ready) {
            install(context, userInitiated = false)
        }
    }

    private suspend fun install(context: Context, userInitiated: Boolean) {
        // ready is read once, so info and file come from the same download even if another thread
        // replaces it.
        val (info, file) = ready ?: return
        // The APK lives in the cache dir, where it can be removed outside this code. The stale
        // entry is then dropped.
        if (!file.exists()) {
            ready = null
            _state.value = UpdateState.Idle
            return
        }
        if (!UpdateInstaller.canInstall(context)) {
            _state.value = UpdateState.NeedsPermission(info)
            return
        }
        // Don't install while the app reports a running operation.
        if (isBusy()) {
            // An automatic attempt returns quietly and keeps Ready. It is tried again the next
            // time the app goes to the background.
            if (userInitiated) {
                _state.value = UpdateState.Failed(
                    "\u0418\u0437\u0447\u0430\u043a\u0430\u0439\u0442\u0435 \u0442\u0435\u043a\u0443\u0449\u0430\u0442\u0430 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u0434\u0430 \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0438 \u0438 \u043e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043f\u0430\u043a"
                )
            }
            return
        }
        _state.value = UpdateState.Installing(info)
        try {
            withContext(Dispatchers.IO) { UpdateInstaller.install(context, file, info) }
        } catch (e: Exception) {
            _state.value = UpdateState.Failed("\u041d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0438\u043d\u0441\u0442\u0430\u043b\u0438\u0440\u0430\u043d\u0435: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Puts the Ready state back for the downloaded update, if there is one. */
    internal fun awaitingUser() {
        ready?.let { _state.value = UpdateState.Ready(it.first) }
    }

    /**
     * The installer needs a confirmation tap. Shows the Ready state and posts a
     * notification, which isn't repeated for the same version.
     */
    internal fun onNeedsConfirmation(context: Context, versionCode: Long, versionName: String) {
        awaitingUser()
        // The version code is part of the key, so each version gets at most one notice.
        val key = "$versionCode:confirm"
        val prefs = prefs(context)
        if (prefs.getString(KEY_NOTICE, null) == key) return
        prefs.edit().putString(KEY_NOTICE, key).apply()
        UpdateNotifier.show(
            context,
            "\u041d\u0430\u043b\u0438\u0447\u043d\u0430 \u0435 \u0432\u0435\u0440\u0441\u0438\u044f $versionName",
            "\u0414\u043e\u043a\u043e\u0441\u043d\u0435\u0442\u0435, \u0437\u0430 \u0434\u0430 \u044f \u0438\u043d\u0441\u0442\u0430\u043b\u0438\u0440\u0430\u0442\u0435.",
            true,
        )
    }

    internal fun onInstallFailed(message: String) {
        _state.value = UpdateState.Failed(message)
    }

    /**
     * Deletes the downloaded files and returns whether an APK was among them,
     * i.e. whether an update could just have applied.
     */
    internal fun onPackageReplaced(context: Context): Boolean {
        // listFiles returns null when the directory is missing, and that is treated as empty.
        val apks = dir(context).listFiles().orEmpty()
        apks.forEach { it.delete() }
        // Checks the names captured before deletion.
        return apks.any { it.name.endsWith(".apk") }
    }

    // ---- wiring ----

    internal fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun currentVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    // Package name, version and Android level.
    private fun userAgent(context: Context): String {
        val pinfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Yields e.g. "<package>/1.4 (14; Android 34)".
        return "${context.packageName}/${pinfo.versionName} " +
            "(${PackageInfoCompat.getLongVersionCode(pinfo)}; Android ${Build.VERSION.SDK_INT})"
    }

    private fun isDebuggable(context: Context) =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun clearDownloads(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }

    private fun dir(context: Context) = File(context.cacheDir, DIR)

    /** Counts started activities to detect foreground/background transitions. */
    private class Lifecycle(private val app: Application) : Application.ActivityLifecycleCallbacks {
        private var started = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            attach(activity)
        }

        /**
         * Reacts to the install action from a notification, in the activity's
         * current intent and in any new ones it receives.
         */
        fun attach(activity: Activity) {
            handleIntent(activity.intent)
            if (activity is ComponentActivity) {
                activity.addOnNewIntentListener { handleIntent(it) }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            // Only the first started activity marks the move to the foreground. checkIfDue limits
            // checks to one per CHECK_INTERVAL_MS.
            if (started++ == 0) {
                foreground = true
                scope.launch { checkIfDue(app) }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            // Coming back from the install-permission settings screen.
            val s = _state.value
            // State is only moved back to Ready once the permission is actually granted.
            if (s is UpdateState.NeedsPermission && UpdateInstaller.canInstall(app)) {
                _state.value = UpdateState.Ready(s.info)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // A configuration change stops and restarts the activity, so it is not treated as
            // going to the background. The count still drops, and the restart then sees zero
            // again.
            if (--started == 0 && !activity.isChangingConfigurations) {
                foreground = false
                scope.launch { installIfAuto(app) }
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}

        private fun handleIntent(intent: Intent?) {
            // Consume the action so the same intent doesn't trigger the install again.
            if (intent?.action != "self_update.action.INSTALL") return
            intent.action = null
            scope.launch { installNow(app) }
        }
    }
}
