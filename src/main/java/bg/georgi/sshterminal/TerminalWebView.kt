package bg.georgi.sshterminal

import android.app.Activity
import android.webkit.WebView

class TerminalWebView(activity: Activity, val session: SshSession, private val host: TerminalHost) :
    WebView(activity), SessionOutput {
    override fun onSessionData(data: ByteArray, length: Int): Unit = TODO()
    override fun awaitCapacity(): Unit = TODO()
    fun release(): Unit = TODO()
    fun scrollToBottom(): Unit = TODO()
    fun sendSpecialKey(name: String, mods: Int): Unit = TODO()
    fun paste(text: String): Unit = TODO()

    companion object {
        fun applyCtrl(text: String): String = TODO()
    }
}
