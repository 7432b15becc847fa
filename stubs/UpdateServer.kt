/*
 * Stand-in for the update server at BuildConfig.UPDATE_URL, which can't be had here: an HTTP server
 * on 127.0.0.1 (ephemeral port) that answers the update check from a real APK file, announcing the
 * version it is given and the size and SHA-256 computed from the file, and serves that file.
 * [buildApk] makes such a file with aapt: the app's own manifest with a higher version.
 */
package bg.georgi.sshterminal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(
    private val apk: File,
    private val versionCode: Long,
    private val versionName: String,
    private val minSdk: Int = 26,
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to pass to Updater.init. */
    val checkUrl get() = "http://127.0.0.1:${server.address.port}/sshterminal/check-update"

    init {
        server.createContext("/sshterminal/check-update") { ex ->
            // The client sends its own version; an older one is offered the file, any other gets 204.
            val current = ex.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("versionCode=") }?.substringAfter('=')?.toLongOrNull() ?: 0
            if (current >= versionCode) reply(ex, 204, null)
            else reply(ex, 200, JSONObject()
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("changelog", "Версия $versionName").put("apkUrl", apk.name).put("minSdk", minSdk)
                .put("size", apk.length())
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
                    .joinToString("") { "%02x".format(it) })
                .toString().toByteArray())
        }
        server.createContext("/sshterminal/${apk.name}") { ex -> reply(ex, 200, apk.readBytes()) }
        server.start()
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray?) {
        ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
        ex.close()
    }

    override fun close() = server.stop(0)

    companion object {
        /** target/update-<code>.apk: src/main/AndroidManifest.xml at [versionCode], packed by aapt. */
        fun buildApk(versionCode: Long, versionName: String): File {
            val dir = File("target/update-$versionCode").apply { mkdirs() }
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText(File("src/main/AndroidManifest.xml").readText()
                .replace(Regex("versionCode=\"\\d+\""), "versionCode=\"$versionCode\"")
                .replace(Regex("versionName=\"[^\"]*\""), "versionName=\"$versionName\""))
            val apk = File("target/update-$versionCode.apk")
            // The app's compiled resources are included, so the manifest's references resolve.
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
                "-I", "target/android/android-framework.apk", "-I", "target/android/resources.ap_", "-F", apk.path)
                .inheritIO().start()
            check(aapt.waitFor() == 0) { "aapt failed" }
            return apk
        }
    }
}
