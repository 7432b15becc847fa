package bg.georgi.sshterminal

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * One session's terminal: a WebView running xterm.js (assets/terminal.html). Output goes to the
 * page as base64 chunks, and the page reports back through the "Android" JavaScript interface.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class TerminalWebView(activity: Activity, val session: SshSession, private val host: TerminalHost) :
    WebView(activity), SessionOutput {

    private val main = Handler(Looper.getMainLooper())

    /** Scripts held back until the page reports its first size, i.e. until xterm is up. */
    private var pending: MutableList<String>? = mutableListOf()

    // Bytes handed to the page and bytes it has acknowledged, guarded by `lock`.
    private val lock = Object()
    private var sent = 0L
    private var acked = 0L
    @Volatile private var released = false
    /** The remote's cursor-key mode (DECCKM): unmodified arrows, Home and End as ESC O x. */
    @Volatile private var appCursorKeys = false

    init {
        settings.javaScriptEnabled = true
        setBackgroundColor(Color.BLACK)
        // The keyboard goes to TerminalInput, never to the page.
        isFocusable = false
        isFocusableInTouchMode = false
        addJavascriptInterface(Bridge(), "Android")
        loadUrl("file:///android_asset/terminal.html?fontSize=${Settings.fontSize}")
        session.attach(this)
    }

    override fun onSessionData(data: ByteArray, length: Int) {
        synchronized(lock) { sent += length }
        js("w('${Base64.encodeToString(data, 0, length, Base64.NO_WRAP)}')")
    }

    /** Holds the SSH reader while the page is more than [MAX_UNACKED] bytes behind. */
    override fun awaitCapacity() {
        synchronized(lock) {
            val deadline = System.currentTimeMillis() + ACK_TIMEOUT_MS
            while (sent - acked > MAX_UNACKED && !released) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) {
                    // The page is not answering; stop waiting for what it already has.
                    acked = sent
                    break
                }
                lock.wait(left)
            }
        }
    }

    fun release() {
        released = true
        session.detach(this)
        synchronized(lock) { lock.notifyAll() }
        main.removeCallbacksAndMessages(null)
        destroy()
    }

    fun scrollToBottom() = js("term.scrollToBottom()")

    /** Through xterm, which adds the bracketed-paste marks when the remote asked for them. */
    fun paste(text: String) = js("term.paste(${JSONObject.quote(text)})")

    fun sendSpecialKey(name: String, mods: Int) {
        val m = mods + 1
        fun csi(final: String) = when {
            mods != 0 -> "\u001b[1;$m$final"
            appCursorKeys -> "\u001bO$final"
            else -> "\u001b[$final"
        }
        fun tilde(code: Int) = if (mods == 0) "\u001b[$code~" else "\u001b[$code;$m~"
        val seq = when (name) {
            "esc" -> if ((mods and 2) != 0) "\u001b\u001b" else "\u001b"
            "tab" -> when {
                (mods and 1) != 0 -> "\u001b[Z"
                (mods and 2) != 0 -> "\u001b\t"
                else -> "\t"
            }
            "up" -> csi("A")
            "down" -> csi("B")
            "right" -> csi("C")
            "left" -> csi("D")
            "home" -> csi("H")
            "end" -> csi("F")
            "pgup" -> tilde(5)
            "pgdn" -> tilde(6)
            "del" -> tilde(3)
            else -> {
                val n = name.removePrefix("f").toIntOrNull() ?: return
                when (n) {
                    in 1..4 -> "PQRS"[n - 1].let { if (mods == 0) "\u001bO$it" else csi("$it") }
                    in 5..12 -> tilde(FN_CODES[n - 5])
                    else -> return
                }
            }
        }
        session.send(seq.toByteArray())
    }

    /** Runs a script in the page on the main thread, or keeps it until the page is up. */
    private fun js(script: String) {
        main.post {
            val queue = pending
            if (queue != null) queue += script else if (!released) evaluateJavascript(script, null)
        }
    }

    /** What the page calls; these run on the WebView's binder thread. */
    inner class Bridge {
        @JavascriptInterface
        fun resize(cols: Int, rows: Int) {
            session.resize(cols, rows)
            main.post {
                pending?.let { scripts ->
                    pending = null
                    if (!released) scripts.forEach { evaluateJavascript(it, null) }
                }
            }
            // A new session connects once the page knows its size, so the PTY opens at that size.
            if (session.state == SshSession.State.IDLE) session.start()
        }

        @JavascriptInterface
        fun text(text: String) {
            main.post { if (!released) host.onTerminalText(this@TerminalWebView, text) }
        }

        @JavascriptInterface
        fun tap() {
            main.post { if (!released) host.onTerminalTap(this@TerminalWebView) }
        }

        @JavascriptInterface
        fun copy(text: String) {
            main.post { host.onTerminalCopy(text) }
        }

        @JavascriptInterface
        fun cursorKeys(application: Boolean) {
            appCursorKeys = application
        }

        @JavascriptInterface
        fun ack(bytes: Int) {
            synchronized(lock) {
                acked = minOf(acked + bytes, sent)
                lock.notifyAll()
            }
        }
    }

    companion object {
        private const val MAX_UNACKED = 256 * 1024
        private const val ACK_TIMEOUT_MS = 5_000L
        private val FN_CODES = intArrayOf(15, 17, 18, 19, 20, 21, 23, 24)

        /** Ctrl held with each character, as xterm sends it. */
        fun applyCtrl(text: String): String = buildString {
            for (c in text) append(
                when (c) {
                    in 'a'..'z', in 'A'..'Z', '@', '[', '\\', ']', '^', '_' -> (c.code and 0x1f).toChar()
                    '?' -> '\u007f'
                    else -> c
                }
            )
        }
    }
}
