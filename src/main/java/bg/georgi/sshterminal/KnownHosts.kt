package bg.georgi.sshterminal

import android.content.Context
import android.content.SharedPreferences

/** Запомнените ключове на сървърите („тип SHA256:…“) по адрес и порт. */
object KnownHosts {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("known_hosts", Context.MODE_PRIVATE)
    }

    fun get(address: String, port: Int): String? = prefs.getString(key(address, port), null)

    fun put(address: String, port: Int, fingerprint: String) {
        // commit(), not apply(): the key must be on disk before the session goes on.
        prefs.edit().putString(key(address, port), fingerprint).commit()
    }

    private fun key(address: String, port: Int) = "${address.lowercase()}:$port"
}
