package bg.georgi.sshterminal.update

import java.net.URI

object UpdatePolicy {
    /** A higher version code than the installed one, and one this Android level can run. */
    fun isNewer(info: UpdateInfo, current: Long, sdk: Int): Boolean =
        info.versionCode > current && sdk >= info.minSdk

    /**
     * The APK's address resolved against the check URL. HTTPS always; plain HTTP only for a
     * debuggable build; anything else, or an address that doesn't parse, gives null.
     */
    fun resolveApkUrl(checkUrl: String, apkUrl: String, debuggable: Boolean): String? {
        val uri = try {
            URI(checkUrl).resolve(apkUrl.trim())
        } catch (e: Exception) {
            return null
        }
        return when (uri.scheme?.lowercase()) {
            "https" -> uri.toString()
            "http" -> if (debuggable) uri.toString() else null
            else -> null
        }
    }
}
