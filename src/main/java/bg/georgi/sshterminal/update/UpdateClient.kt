package bg.georgi.sshterminal.update

import java.io.File

object UpdateClient {
    suspend fun fetch(checkUrl: String, currentVersionCode: Long, sdk: Int, userAgent: String): UpdateInfo? = TODO()
    suspend fun download(url: String, info: UpdateInfo, file: File, userAgent: String, onProgress: (Int?) -> Unit): Unit = TODO()
}
