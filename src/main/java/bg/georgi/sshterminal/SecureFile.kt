package bg.georgi.sshterminal

import android.content.Context

class SecureFile(context: Context, name: String) {
    fun read(): String? = TODO()
    fun write(text: String): Unit = TODO()
    fun quarantine(): Unit = TODO()
}
