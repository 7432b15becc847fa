package bg.georgi.sshterminal.update

object UpdatePolicy {
    fun isNewer(info: UpdateInfo, current: Long, sdk: Int): Boolean = TODO()
    fun resolveApkUrl(checkUrl: String, apkUrl: String, debuggable: Boolean): String? = TODO()
}
