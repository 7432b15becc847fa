package bg.georgi.sshterminal.update

/** An update as the server announces it. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val changelog: String,
    /** The APK's address, absolute or relative to the check URL. */
    val apkUrl: String,
    /** The lowest Android level the update runs on. */
    val minSdk: Int,
    /** The APK's size in bytes. */
    val size: Long,
    /** The APK's SHA-256, hex. */
    val sha256: String,
)
