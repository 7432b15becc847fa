package bg.georgi.sshterminal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import bg.georgi.sshterminal.update.Updater
import java.io.ByteArrayOutputStream
import java.io.File
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.password.PasswordUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeyGenActivityTest {

    @Test
    fun generatedKeySavesAndLogsInWithItsPassphrase() {
        Updater.setAutoUpdate(RuntimeEnvironment.getApplication(), false)
        val activity = Robolectric.buildActivity(KeyGenActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id)
        text(R.id.comment).text = "телефон"
        text(R.id.passphrase).text = "тайна"
        text(R.id.passphrase2).text = "тайн"
        text(R.id.generate).performClick()
        assertEquals("Паролите не съвпадат.", ShadowToast.getTextOfLatestToast())
        text(R.id.passphrase2).text = "тайна"
        text(R.id.generate).performClick()
        val result = activity.findViewById<View>(R.id.result)
        repeat(600) { if (result.visibility != View.VISIBLE) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        val publicLine = text(R.id.publicKey).text.toString()
        assertTrue(publicLine, publicLine.matches(Regex("ssh-ed25519 AAAA\\S+ телефон")))

        text(R.id.save).performClick()
        val uri = Uri.parse("content://documents/id_ed25519")
        val file = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, file)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.steps).visibility)
        val key = file.toString()
        assertEquals(text(R.id.fingerprint).text.toString(), KeyInfo.read(key, "тайна").fingerprint)
        assertTrue(runCatching { KeyInfo.read(key, "") }.isFailure)

        // The public line goes to authorized_keys on a server; the saved key logs in there.
        val keys = File.createTempFile("authorized_keys", "").apply { writeText(publicLine + "\n"); deleteOnExit() }
        val server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            publickeyAuthenticator = AuthorizedKeysAuthenticator(keys.toPath())
            start()
        }
        SSHClient().use { ssh ->
            ssh.addHostKeyVerifier(PromiscuousVerifier())
            ssh.connect("127.0.0.1", server.port)
            ssh.authPublickey("user", ssh.loadKeys(key, null, PasswordUtils.createOneOff("тайна".toCharArray())))
            assertTrue(ssh.isAuthenticated)
        }
        server.stop(true)
    }
}
