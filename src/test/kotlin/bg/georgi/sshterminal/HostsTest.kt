package bg.georgi.sshterminal

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import bg.georgi.sshterminal.update.Updater
import java.io.File
import java.io.StringWriter
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil
import org.bouncycastle.crypto.util.PublicKeyFactory
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The host list, the host form with its key section, and the host store under them. */
@RunWith(RobolectricTestRunner::class)
class HostsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val hostsFile get() = File(app.filesDir, "hosts.enc")

    @Before
    fun setUp() {
        Updater.setAutoUpdate(app, false)
        // HostStore is an object that outlives each test's App: hosts of earlier tests go first.
        HostStore.all().forEach { HostStore.delete(it.id) }
    }

    private fun edit(id: String? = null) = Robolectric.buildActivity(
        HostEditActivity::class.java, Intent(app, HostEditActivity::class.java).putExtra(HostEditActivity.EXTRA_HOST_ID, id),
    ).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The screen the activity started last, and its host_id extra. */
    private fun started(activity: Activity) =
        shadowOf(activity).nextStartedActivity.let { it.component?.className to it.getStringExtra("host_id") }

    @Test
    fun listShowsSavedHostsAndOpensTheirScreens() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val list = main.findViewById<ListView>(R.id.list)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty).visibility)
        assertEquals(0, list.adapter.count)

        val web = Host(name = "web", address = "10.0.0.2", username = "root")
        val db = Host(name = "db", group = "prod", address = "db.local", port = 2222, username = "pg")
        HostStore.save(web)
        HostStore.save(db)
        screen.pause().resume()
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty).visibility)
        // HostStore.all()'s order: hosts in a group before those without one.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("db", "web"), rows.map { text(it, R.id.title) })
        assertEquals(listOf("pg@db.local:2222\nprod", "root@10.0.0.2:22"), rows.map { text(it, R.id.subtitle) })

        list.performItemClick(rows[1], 1, 1)
        assertEquals(TerminalActivity::class.java.name to web.id, started(main))
        rows[0].findViewById<View>(R.id.edit).performClick()
        assertEquals(HostEditActivity::class.java.name to db.id, started(main))
        main.click(R.id.add)
        assertEquals(HostEditActivity::class.java.name to null, started(main))
        main.click(R.id.settings)
        assertEquals(SettingsActivity::class.java.name to null, started(main))

        // "Active sessions" only while a session is open; it brings the terminal back.
        val sessions = main.findViewById<View>(R.id.activeSessions)
        assertEquals(View.GONE, sessions.visibility)
        val session = SessionManager.open(web)
        screen.pause().resume()
        sessions.performClick()
        assertEquals(View.VISIBLE to (TerminalActivity::class.java.name to null), sessions.visibility to started(main))
        SessionManager.close(session)
    }

    @Test
    fun damagedHostsFileIsQuarantinedAndTheUserTold() {
        hostsFile.writeText("not an encrypted host list")
        HostStore.init(app) // as App.onCreate does on the next start
        try {
            assertTrue(HostStore.loadFailed)
            assertFalse(hostsFile.exists())
            assertTrue(app.filesDir.walk().any { it.isFile && it.readText() == "not an encrypted host list" })
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals("Запазените сървъри не можаха да се прочетат изцяло.", ShadowToast.getTextOfLatestToast())
        } finally {
            HostStore::class.java.getDeclaredField("loadFailed").apply { isAccessible = true }.setBoolean(HostStore, false)
        }
    }

    @Test
    fun hostSavedThroughTheFormIsReadBackAfterRestartAndDeletedAfterConfirmation() {
        val form = edit()
        form.type(R.id.name, "Сървър")
        form.type(R.id.group, "дом")
        form.type(R.id.address, " 192.168.1.5 ")
        form.type(R.id.port, "2200")
        form.type(R.id.username, "georgi")
        form.type(R.id.password, "таен")
        form.type(R.id.startup, "cd /srv")
        form.findViewById<CheckBox>(R.id.useTmux).isChecked = true
        form.type(R.id.tmuxSession, "work")
        form.click(R.id.save)
        assertTrue(form.isFinishing)
        assertFalse(hostsFile.readText().contains("georgi"))

        // A restart: the list in memory is gone and HostStore reads the file, as App.onCreate does.
        (HostStore::class.java.getDeclaredField("hosts").apply { isAccessible = true }.get(HostStore) as MutableList<*>).clear()
        HostStore.init(app)
        val saved = HostStore.all().single()
        val expected = Host(
            id = saved.id, name = "Сървър", group = "дом", address = "192.168.1.5", port = 2200,
            username = "georgi", password = "таен", startupCommand = "cd /srv", useTmux = true, tmuxSession = "work",
        )
        assertEquals(expected, saved)

        val again = edit(saved.id)
        assertEquals("Сървър", again.findViewById<EditText>(R.id.name).text.toString())
        fun delete(button: Int) {
            again.click(R.id.delete)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        delete(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(expected, HostStore.get(saved.id))
        delete(DialogInterface.BUTTON_POSITIVE)
        assertNull(HostStore.get(saved.id))
        assertTrue(again.isFinishing)
    }

    @Test
    fun saveTellsWhatIsMissing() {
        val form = edit()
        fun saveSays(message: String) {
            form.click(R.id.save)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        saveSays("Въведи адрес.")
        form.type(R.id.address, "host")
        saveSays("Въведи потребител.")
        form.type(R.id.username, "user")
        form.type(R.id.port, "65536")
        saveSays("Портът трябва да е от 1 до 65535.")
        form.type(R.id.port, "22")
        form.click(R.id.authKey)
        saveSays("Добави частен ключ.")
        form.click(R.id.authPassword)
        form.findViewById<CheckBox>(R.id.useTmux).isChecked = true
        form.type(R.id.tmuxSession, "my session")
        saveSays("Името на tmux сесията може да съдържа само латински букви, цифри, „-“ и „_“.")
        assertFalse(form.isFinishing)
        assertTrue(HostStore.all().isEmpty())
    }

    private fun pem(o: Any) = StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(o) } }.toString()
    private fun fingerprint(blob: ByteArray) =
        "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    /** Runs the main looper (past the passphrase's delay) until the key is read. */
    private fun summaryAfter(form: Activity, action: () -> Unit): String {
        action()
        val summary = form.findViewById<TextView>(R.id.keySummary)
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            if (!summary.text.endsWith("Проверява се…")) return summary.text.toString()
            Thread.sleep(10)
        }
        throw AssertionError("the key was not read")
    }

    @Test
    fun pastedKeysShowTypeAndFingerprint() {
        val form = edit()
        form.click(R.id.authKey)
        val ed = Ed25519PrivateKeyParameters(SecureRandom())
        val edBlob = OpenSSHPublicKeyUtil.encodePublicKey(ed.generatePublicKey())
        val edText = pem(PemObject("OPENSSH PRIVATE KEY", OpenSSHPrivateKeyUtil.encodePrivateKey(ed)))
        assertEquals("Зареден ключ: ssh-ed25519\n" + fingerprint(edBlob),
            summaryAfter(form) { form.type(R.id.privateKey, edText) })
        form.click(R.id.copyPublicKey)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("ssh-ed25519 " + Base64.getEncoder().encodeToString(edBlob), clip)

        // An encrypted PKCS#8 RSA key replaces it; its passphrase is checked again as it is typed.
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val encryptor = JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setPassword("parola".toCharArray()).build()
        val rsaText = pem(JcaPKCS8Generator(rsa.private, encryptor))
        form.click(R.id.replaceKey)
        assertTrue(summaryAfter(form) { form.type(R.id.privateKey, rsaText) }.endsWith("ако е с парола, въведи я по-долу."))
        assertTrue(summaryAfter(form) { form.type(R.id.passphrase, "грешна") }.endsWith("грешна парола или неподдържан формат."))
        val rsaBlob = OpenSSHPublicKeyUtil.encodePublicKey(PublicKeyFactory.createKey(rsa.public.encoded))
        assertEquals("Зареден ключ: ssh-rsa\n" + fingerprint(rsaBlob),
            summaryAfter(form) { form.type(R.id.passphrase, "parola") })
        assertEquals(fingerprint(rsaBlob), "SHA256:" + KeyInfo.sha256(rsa.public))
    }
}
