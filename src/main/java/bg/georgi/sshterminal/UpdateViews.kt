/*
 * Binds the update banner and the update settings section to the Updater's state, auto-update and
 * last-check flows, redrawing the views on each emission. Both bind methods look up their views
 * once, then start lifecycle-bound collectors through collectWhileStarted, so updates run only
 * while the activity is at least STARTED. State drives text, visibility and which click handler
 * the action button gets, and each emission replaces the previous handler. Installing goes through
 * installNow, which asks for confirmation first when sessions are open, while the permission path
 * opens the system unknown-sources screen.
 */
package bg.georgi.sshterminal

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import bg.georgi.sshterminal.update.UpdateState
import bg.georgi.sshterminal.update.Updater

import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Общи изгледи за обновяването — банерът и секцията с настройките.
 */
object UpdateViews {

    /**
     * Shared formatter for the last-check time: two-digit day, month, four-digit year, then
     * 24-hour hours and minutes.
     */
    private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /**
     * Банерът за обновяване. Видим е само в състоянията [UpdateState.Ready] и
     * [UpdateState.NeedsPermission].
     */
    fun bindBanner(activity: AppCompatActivity, banner: View) {
        // Views are looked up once here, so the collector below only reassigns their properties.
        val title = banner.findViewById<TextView>(R.id.updateTitle)
        val changelog = banner.findViewById<TextView>(R.id.updateChangelog)
        val permissionHint = banner.findViewById<View>(R.id.updatePermissionHint)
        val action = banner.findViewById<Button>(R.id.updateAction)

        collectWhileStarted(activity, Updater.state) { state ->
            val needsPermission = state is UpdateState.NeedsPermission
            // Both Ready and NeedsPermission carry the downloaded version's info, so either
            // supplies it. Every other state leaves info null.
            val info = (state as? UpdateState.Ready)?.info
                ?: (state as? UpdateState.NeedsPermission)?.info

            // Any state without info hides the whole banner and skips the rest of the redraw.
            banner.isVisible = info != null
            if (info == null) return@collectWhileStarted

            title.text = "Налична е версия ${info.versionName}"
            changelog.text = info.changelog
            changelog.isVisible = info.changelog.isNotBlank()
            permissionHint.isVisible = needsPermission
            action.text = if (needsPermission) "Разреши" else "Обнови сега"
            // The listener is replaced on each emission, so the needsPermission value it captured
            // is always the one for the state currently shown.
            action.setOnClickListener {
                if (needsPermission) openInstallPermission(activity) else installNow(activity)
            }
        }
    }

    /**
     * Секцията за обновяване — текущата версия, състоянието на проверка /
     * сваляне и бутон за проверка или инсталация.
     */
    fun bindSection(activity: AppCompatActivity, root: View) {
        val version = root.findViewById<TextView>(R.id.updateVersion)
        val disabled = root.findViewById<View>(R.id.updateDisabled)
        val autoSwitch = root.findViewById<MaterialSwitch>(R.id.updateAuto)
        val lastCheck = root.findViewById<TextView>(R.id.updateLastCheck)
        val status = root.findViewById<TextView>(R.id.updateStatus)
        val progress = root.findViewById<ProgressBar>(R.id.updateProgress)
        val info = root.findViewById<View>(R.id.updateInfo)
        val busyHint = root.findViewById<View>(R.id.updateBusyHint)
        val action = root.findViewById<Button>(R.id.updateCheck)

        // Version name and long version code come from this app's own package entry.
        val pkg = activity.packageManager.getPackageInfo(activity.packageName, 0)
        version.text = "Версия ${pkg.versionName} (${PackageInfoCompat.getLongVersionCode(pkg)})"

        if (!Updater.enabled) {
            // Обновяването е изключено: показва се само съобщението,
            // всичко останало в секцията се скрива.
            disabled.isVisible = true
            // Every child view except the version line and the disabled message is hidden, and no
            // collectors are started.
            listOf<View>(autoSwitch, lastCheck, status, progress, info, busyHint, action)
                .forEach { it.isVisible = false }
            return
        }
        disabled.isVisible = false

        // При грешка статусът се оцветява в colorError на темата, иначе се
        // връща първоначалният му цвят.
        val defaultStatusColor = status.currentTextColor
        // The error colour is resolved once from the theme at bind time.
        val errorStatusColor = MaterialColors.getColor(status, com.google.android.material.R.attr.colorError)

        // A click listener, not a checked-change listener, so the programmatic isChecked
        // assignment from the flow below does not call setAutoUpdate back.
        autoSwitch.setOnClickListener {
            Updater.setAutoUpdate(activity, autoSwitch.isChecked)
        }

        collectWhileStarted(activity, Updater.autoUpdate) { autoSwitch.isChecked = it }

        // A timestamp of 0 or less is treated as never checked and hides the line. A positive
        // epoch-millis value is shown in the device's time zone.
        collectWhileStarted(activity, Updater.lastCheck) { ts ->
            lastCheck.isVisible = ts > 0L
            if (ts > 0L) {
                lastCheck.text = "Последна проверка: " +
                    dateTime.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
            }
        }

        collectWhileStarted(activity, Updater.state) { state ->
            val isError = state is UpdateState.Failed
            status.setTextColor(if (isError) errorStatusColor else defaultStatusColor)
            status.text = when (state) {
                UpdateState.Idle -> ""
                UpdateState.Checking -> "Проверява се…"
                UpdateState.UpToDate -> "Имате последната версия."
                is UpdateState.Downloading -> "Изтегля се версия ${state.info.versionName}…"
                is UpdateState.Ready -> "Версия ${state.info.versionName} е изтеглена."
                is UpdateState.NeedsPermission ->
                    "Версия ${state.info.versionName} е изтеглена, но инсталирането не е разрешено."
                is UpdateState.Installing -> "Инсталира се версия ${state.info.versionName}…"
                is UpdateState.Failed -> state.message
            }
            // Idle maps to an empty string, so the status line is hidden in that state.
            status.isVisible = status.text.isNotEmpty()

            val busy = state is UpdateState.Downloading
            progress.isVisible = busy
            if (busy) {
                // busy is true only for Downloading, so state is smart-cast here.
                // Без известен процент лентата е неопределена.
                progress.isIndeterminate = state.percent == null
                // A known percent, for example 42, is written to progress. With null, only the
                // indeterminate flag changes.
                state.percent?.let { progress.progress = it }
            }

            val ready = state is UpdateState.Ready
            // Подсказката се показва само при изтеглена версия и отворени сесии.
            busyHint.isVisible = ready && SessionManager.sessions.isNotEmpty()
            // The branch order decides the button: Ready and NeedsPermission get their own
            // actions, busy states hide it, and everything else (Idle, UpToDate, Failed) offers a
            // manual check.
            when {
                ready -> setup(action, "Обнови сега") { installNow(activity) }
                state is UpdateState.NeedsPermission ->
                    setup(action, "Разреши") { openInstallPermission(activity) }
                state == UpdateState.Checking || busy || state is UpdateState.Installing ->
                    action.isVisible = false
                else -> setup(action, "Провери сега") {
                    // The check runs in the activity's lifecycleScope, so it is cancelled if the
                    // activity is destroyed.
                    activity.lifecycleScope.launch { Updater.check(activity) }
                }
            }
        }
    }

    /**
     * Инсталира изтеглената версия. При активни сесии първо пита, защото
     * те ще бъдат затворени.
     */
    fun installNow(activity: AppCompatActivity) {
        // The count is taken before the dialog opens and is the number shown in its message.
        val open = SessionManager.sessions.size
        if (open == 0) {
            activity.lifecycleScope.launch { Updater.installNow(activity) }
            return
        }
        AlertDialog.Builder(activity)
            .setTitle("Обнови сега")
            .setMessage(
                "Инсталирането рестартира приложението. Активните сесии ($open) " +
                    "ще бъдат затворени."
            )
            .setPositiveButton("Затвори и обнови") { _, _ ->
                SessionManager.closeAll()
                activity.lifecycleScope.launch { Updater.installNow(activity) }
            }
            .setNegativeButton("Отказ", null)
            .show()
    }

    private fun openInstallPermission(activity: AppCompatActivity) {
        // Отваря системните настройки за инсталиране от непознати източници.
        AppLock.allowExternalOnce()
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
        )
    }

    private fun setup(button: Button, label: String, onClick: () -> Unit) {
        // The button is made visible again because an earlier busy state may have hidden it.
        button.isVisible = true
        button.text = label
        button.setOnClickListener { onClick() }
    }

    /**
     * Runs block for each flow value only while the activity is at least STARTED. Collection is
     * cancelled below that and starts again from a fresh collect when the activity returns to
     * STARTED.
     */
    private fun <T> collectWhileStarted(
        activity: AppCompatActivity, flow: Flow<T>, block: (T) -> Unit
    ) {
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) { flow.collect { block(it) } }
        }
    }
}
