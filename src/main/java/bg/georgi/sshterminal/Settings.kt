package bg.georgi.sshterminal

import android.content.Context
import android.content.SharedPreferences

/** Потребителски настройки. */
object Settings {
    /**
     * init must run before any property is used, or lateinit throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /**
     * Setters write with apply(): the file is written in the background, but later reads see the
     * new value at once.
     */
    var fullscreen: Boolean
        get() = prefs.getBoolean("fullscreen", false)
        set(v) = prefs.edit().putBoolean("fullscreen", v).apply()

    /** Не оставяй екрана да заспи. */
    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keepScreenOn", true)
        set(v) = prefs.edit().putBoolean("keepScreenOn", v).apply()

    /** Блокирай скрийншот-ове и preview в recents (FLAG_SECURE). */
    var secureScreen: Boolean
        get() = prefs.getBoolean("secureScreen", false)
        set(v) = prefs.edit().putBoolean("secureScreen", v).apply()

    /** Изисквай биометрия/секрет на устройството при влизане в приложението. */
    var appLock: Boolean
        get() = prefs.getBoolean("appLock", false)
        set(v) = prefs.edit().putBoolean("appLock", v).apply()

    /** Размер на шрифта на терминала. */
    var fontSize: Int
        get() = prefs.getInt("fontSize", 13)
        set(v) = prefs.edit().putInt("fontSize", v).apply()

}
