package bg.georgi.sshterminal

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import bg.georgi.sshterminal.update.Updater
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.server.shell.ShellFactory
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TerminalSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = SshServer.setUpDefaultServer()
    private lateinit var controller: ActivityController<TerminalActivity>
    private lateinit var view: TerminalWebView
    private val shown = StringBuilder()
    private var lastJs: String? = null

    @Before
    fun setUp() {
        Updater.setAutoUpdate(app, false)
        server.host = "127.0.0.1"
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
        server.passwordAuthenticator = PasswordAuthenticator { u, p, _ ->
            u == "u" && p == "pw"
        }
        // sh on a real terminal (util-linux script), which reads the terminal's Enter (\r) as a line end.
        server.shellFactory = ProcessShellFactory("script -qfc /bin/sh /dev/null", "script")
    }

    @After
    fun tearDown() {
        SessionManager.closeAll()
        server.stop(true)
    }

    private fun host(name: String = "srv", password: String = "pw", key: String = "", startup: String = ""): Host {
        if (!server.isStarted) server.start()
        return Host(name = name, address = "127.0.0.1", port = server.port, username = "u", password = password,
            useKey = key.isNotEmpty(), privateKey = key, startupCommand = startup).also { HostStore.save(it) }
    }

    private fun intent(host: Host) =
        Intent(app, TerminalActivity::class.java).putExtra(TerminalActivity.EXTRA_HOST_ID, host.id)

    /** Opens the host's terminal and lets its page report a size, as it does once loaded. */
    private fun open(host: Host, start: Boolean = true): SshSession {
        controller = Robolectric.buildActivity(TerminalActivity::class.java, intent(host)).setup()
        val terminals = controller.get().findViewById<ViewGroup>(R.id.terminals)
        view = terminals.getChildAt(terminals.childCount - 1) as TerminalWebView
        assertEquals("file:///android_asset/terminal.html?fontSize=13", shadowOf(view).lastLoadedUrl)
        if (start) bridge().resize(100, 30)
        return view.session
    }

    private fun bridge() = shadowOf(view).getJavascriptInterface("Android") as TerminalWebView.Bridge

    /** Runs the main looper one task at a time, collecting the output the view hands its page. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what; shown: $shown" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(view).lastEvaluatedJavascript
            if (js !== lastJs && js != null && js.startsWith("w('")) {
                shown.append(String(Base64.decode(js.substring(3, js.length - 2), 0)))
            }
            lastJs = js
        }
    }

    private var lastDialog: Any? = null

    /** The next dialog the app shows. */
    private fun dialog(): AlertDialog {
        waitFor("dialog") { ShadowDialog.getLatestDialog().let { it !== lastDialog && it?.isShowing == true } }
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { lastDialog = it }
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(d: AlertDialog, which: Int) = d.getButton(which).performClick()

    @Test
    fun passwordLoginTrustsKeyRunsLoginCommandAndShowsOutput() {
        val session = open(host(startup = "echo started-\$((1+1))"))
        val trust = dialog()
        assertTrue(message(trust).startsWith("Първа връзка с 127.0.0.1:${server.port}."))
        click(trust, AlertDialog.BUTTON_POSITIVE)
        waitFor("connection") { session.state == SshSession.State.CONNECTED }
        assertTrue(KnownHosts.get("127.0.0.1", server.port)!!.contains(" SHA256:"))
        waitFor("login command output") { "started-2" in shown }
        bridge().text("echo hi\$((6*7))\r")
        waitFor("command output") { "hi42" in shown }
    }

    @Test
    fun keyLoginConnects() {
        val pair = Ed25519KeyPairGenerator().run {
            init(Ed25519KeyGenerationParameters(SecureRandom())); generateKeyPair()
        }
        val pub = (pair.public as Ed25519PublicKeyParameters).encoded
        val pem = "-----BEGIN OPENSSH PRIVATE KEY-----\n" +
            java.util.Base64.getMimeEncoder(70, "\n".toByteArray())
                .encodeToString(OpenSSHPrivateKeyUtil.encodePrivateKey(pair.private)) +
            "\n-----END OPENSSH PRIVATE KEY-----\n"
        server.passwordAuthenticator = null
        server.publickeyAuthenticator = PublickeyAuthenticator { u, key, _ ->
            u == "u" && key.encoded.takeLast(32).toByteArray().contentEquals(pub)
        }
        val session = open(host(password = "", key = pem))
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor("connection") { session.state == SshSession.State.CONNECTED }
    }

    @Test
    fun changedHostKeyIsRefused() {
        val host = host()
        KnownHosts.put("127.0.0.1", server.port, "ssh-ed25519 SHA256:old")
        val session = open(host)
        val warning = dialog()
        assertTrue(message(warning).contains("Запазен:\nssh-ed25519 SHA256:old\n\nНов:\n"))
        click(warning, AlertDialog.BUTTON_NEGATIVE)
        waitFor("failure") { session.state == SshSession.State.FAILED }
        waitFor("failure text") { "Ключът на сървъра не е приет." in shown }
        assertEquals("ssh-ed25519 SHA256:old", KnownHosts.get("127.0.0.1", server.port))
    }

    @Test
    fun wrongPasswordFailsAndEnterRetries() {
        val session = open(host(password = ""))
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        val ask = dialog()
        (ask.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("bad")
        click(ask, AlertDialog.BUTTON_POSITIVE)
        waitFor("failure") { session.state == SshSession.State.FAILED }
        waitFor("failure text") { "Отказан вход. Провери потребителя и данните за вход." in shown }
        bridge().text("\r")
        val again = dialog()
        (again.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("pw")
        click(again, AlertDialog.BUTTON_POSITIVE)
        waitFor("connection") { session.state == SshSession.State.CONNECTED }
    }

    @Test
    fun closeOneThenCloseAllFromTheNotification() {
        val first = open(host(name = "a"), start = false)
        val running = Robolectric.buildService(SessionService::class.java).create()
        controller.newIntent(intent(host(name = "b")))
        val tabs = controller.get().findViewById<LinearLayout>(R.id.tabs)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("count of two") {
            notifications.allNotifications.singleOrNull()?.extras?.getCharSequence("android.text") == "Активни сесии: 2"
        }
        assertEquals(3, tabs.childCount)
        // Each later start of the running service must answer with startForeground.
        running.startCommand(0, 2)
        assertEquals("Активни сесии: 2", shadowOf(running.get()).lastForegroundNotification.extras.getCharSequence("android.text"))

        tabs.getChildAt(0).performLongClick()
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor("released view") { shadowOf(view).wasDestroyCalled() }
        assertEquals(listOf("b"), SessionManager.sessions.map { it.host.name })
        assertEquals(SshSession.State.CLOSED, first.state)

        val action = notifications.allNotifications.single().actions.single()
        assertEquals("Затвори всички", action.title)
        val closeAll = shadowOf(action.actionIntent).savedIntent
        Robolectric.buildService(SessionService::class.java, closeAll).create().startCommand(0, 1)
        assertEquals(0, SessionManager.sessions.size)
        waitFor("finish") { controller.get().isFinishing }
    }

    @Test
    fun terminalUseKeysKeyboardPasteCopyAndPtySize() {
        // A shell that records the PTY size it was given and what it receives.
        val got = ByteArrayOutputStream()
        server.shellFactory = ShellFactory {
            object : Command {
                lateinit var input: InputStream
                override fun setInputStream(s: InputStream) { input = s }
                override fun setOutputStream(s: OutputStream) {}
                override fun setErrorStream(s: OutputStream) {}
                override fun setExitCallback(c: ExitCallback) {}
                override fun destroy(channel: ChannelSession) {}
                override fun start(channel: ChannelSession, env: Environment) {
                    val pty = env.env[Environment.ENV_COLUMNS] + "x" + env.env[Environment.ENV_LINES] + "|"
                    synchronized(got) { got.write(pty.toByteArray()) }
                    thread(isDaemon = true) {
                        input.copyTo(object : OutputStream() {
                            override fun write(b: Int) = synchronized(got) { got.write(b) }
                        })
                    }
                }
            }
        }
        val session = open(host())
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        waitFor("connection") { session.state == SshSession.State.CONNECTED }

        val activity = controller.get()
        val bar = activity.findViewById<LinearLayout>(R.id.keys)
        fun key(label: String) = (0 until bar.childCount).map(bar::getChildAt).first { (it as TextView).text == label }
        key("CTRL").performClick()
        for (action in 0..1) key("↑").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        key("F5").performClick()
        val input = activity.findViewById<ViewGroup>(R.id.terminals).getChildAt(0) as TerminalInput
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        input.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_SHIFT_ON))
        input.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON))
        input.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_ALT_ON))
        input.dispatchKeyEvent(
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_ALT_ON or KeyEvent.META_CTRL_ON))
        input.onCreateInputConnection(EditorInfo()).apply {
            commitText("ls\n", 1)
            deleteSurroundingText(2, 0)
        }
        for ((name, mods) in listOf("pgup" to 2, "del" to 0, "home" to 4, "end" to 0, "f4" to 4, "f12" to 1,
                "esc" to 2, "left" to 0)) view.sendSpecialKey(name, mods)
        bridge().cursorKeys(true)
        view.sendSpecialKey("up", 0)
        val expected = "100x30|\u001b[1;5A\u001b[15~\u001bOP\u001b[Z\u0003\u001bb\u001b\u0002ls\r\u007f\u007f" +
            "\u001b[5;3~\u001b[3~\u001b[1;5H\u001b[F\u001b[1;5S\u001b[24;2~\u001b\u001b\u001b[D\u001bOA"
        waitFor("keys") { synchronized(got) { got.size() >= expected.length } }
        assertEquals(expected, synchronized(got) { got.toString() })
        assertEquals("\u0000\u0003\u001a\u001b\u001c\u001d\u001e\u001f\u007f1 é-",
            TerminalWebView.applyCtrl("@cZ[\\]^_?1 é-"))

        view.paste("a\nb")
        waitFor("paste") { shadowOf(view).lastEvaluatedJavascript == "term.paste(\"a\\nb\")" }
        bridge().copy("sel")
        waitFor("copy") { app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text == "sel" }
    }
}
