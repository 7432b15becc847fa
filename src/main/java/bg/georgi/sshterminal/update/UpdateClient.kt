package bg.georgi.sshterminal.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Talks to the update server: the check (JSON) and the APK download. */
object UpdateClient {

    /**
     * Asks the server for an update. Returns null when it announces none (204, an empty body or
     * an object without a version); HTTP and parse errors throw.
     */
    suspend fun fetch(checkUrl: String, currentVersionCode: Long, sdk: Int, userAgent: String): UpdateInfo? =
        withContext(Dispatchers.IO) {
            val sep = if ('?' in checkUrl) '&' else '?'
            val conn = open("$checkUrl${sep}versionCode=$currentVersionCode&sdk=$sdk", userAgent)
            try {
                if (conn.responseCode == HttpURLConnection.HTTP_NO_CONTENT) return@withContext null
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                if (text.isBlank()) return@withContext null
                val json = JSONObject(text)
                if (!json.has("versionCode")) return@withContext null
                UpdateInfo(
                    versionCode = json.getLong("versionCode"),
                    versionName = json.getString("versionName"),
                    changelog = json.optString("changelog"),
                    apkUrl = json.getString("apkUrl"),
                    minSdk = json.optInt("minSdk", 0),
                    size = json.getLong("size"),
                    sha256 = json.getString("sha256"),
                )
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Streams the APK into [file] through a temporary file, reporting percent progress (null while
     * the size is unknown). A file whose size or SHA-256 differs from [info] is deleted and refused.
     */
    suspend fun download(url: String, info: UpdateInfo, file: File, userAgent: String, onProgress: (Int?) -> Unit) =
        withContext(Dispatchers.IO) {
            val conn = open(url, userAgent)
            val part = File(file.path + ".part")
            try {
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: info.size.takeIf { it > 0 }
                file.parentFile?.mkdirs()
                val digest = MessageDigest.getInstance("SHA-256")
                var done = 0L
                var percent: Int? = null
                onProgress(null)
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            ensureActive()
                            out.write(buf, 0, n)
                            digest.update(buf, 0, n)
                            done += n
                            val p = total?.let { (done * 100 / it).toInt().coerceAtMost(100) }
                            if (p != percent) {
                                percent = p
                                onProgress(p)
                            }
                        }
                    }
                }
                if (done != info.size) {
                    throw IOException("Размерът на изтегления файл не съвпада ($done вместо ${info.size} байта)")
                }
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                if (!hex.equals(info.sha256, ignoreCase = true)) {
                    throw IOException("Контролната сума (SHA-256) на изтегления файл не съвпада")
                }
                if (!part.renameTo(file)) throw IOException("Изтегленият файл не може да бъде записан")
            } finally {
                part.delete()
                conn.disconnect()
            }
        }

    private fun open(url: String, userAgent: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", userAgent)
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("Сървърът за обновления отговори с код $code")
        }
        return conn
    }
}
