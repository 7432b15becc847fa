/*
 * Keeps the saved hosts in memory and rewrites the whole list to hosts.enc through SecureFile
 * after every change. init must run before any other call, because file is lateinit.
 */
package bg.georgi.sshterminal

import android.content.Context
import org.json.JSONArray

object HostStore {
    private lateinit var file: SecureFile
    private val hosts = mutableListOf<Host>()
    var loadFailed = false
        private set

    fun init(context: Context) {
        file = SecureFile(context, "hosts.enc")
        // If parsing fails, loadFailed is set and the file is quarantined. Any hosts parsed before
        // the failure stay in the list.
        try {
            file.read()?.let { json ->
                val array = JSONArray(json)
                for (i in 0 until array.length()) hosts += Host.fromJson(array.getJSONObject(i))
            }
        } catch (e: Exception) {
            loadFailed = true
            file.quarantine()
        }
    }

    @Synchronized
    fun all(): List<Host> = hosts.sortedWith(
        compareBy({ it.group.isEmpty() }, { it.group.lowercase() }, { it.name.lowercase() })
    )

    @Synchronized
    fun get(id: String): Host? = hosts.find { it.id == id }

    @Synchronized
    fun save(host: Host) {
        // Saving works as an upsert keyed by id: a match is replaced in place, otherwise the host
        // is appended.
        val index = hosts.indexOfFirst { it.id == host.id }
        if (index >= 0) hosts[index] = host else hosts += host
        persist()
    }

    @Synchronized
    fun delete(id: String) {
        hosts.removeAll { it.id == id }
        persist()
    }

    /**
     * Runs only from synchronized callers, so the list cannot change while it is serialised.
     */
    private fun persist() {
        val array = JSONArray()
        hosts.forEach { array.put(it.toJson()) }
        file.write(array.toString())
    }
}
