package bg.georgi.sshterminal.update

import android.content.Context
import java.io.File

object UpdateInstaller {
    fun verify(context: Context, file: File, versionCode: Long): String? = TODO()
    fun canInstall(context: Context): Boolean = TODO()
    fun install(context: Context, file: File, info: UpdateInfo): Unit = TODO()
}
