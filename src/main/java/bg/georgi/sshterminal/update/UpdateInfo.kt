package bg.georgi.sshterminal.update

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
)
