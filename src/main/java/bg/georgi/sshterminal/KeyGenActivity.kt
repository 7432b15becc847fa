package bg.georgi.sshterminal

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hierynomus.sshj.userauth.keyprovider.bcrypt.BCrypt
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.schmizz.sshj.common.Buffer
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

/**
 * Makes an Ed25519 key pair, shows its public key and saves the private key in OpenSSH format,
 * encrypted (aes256-ctr, bcrypt) when a passphrase is given.
 */
class KeyGenActivity : AppCompatActivity() {

    /** The private key file's text; empty until a key is generated. */
    private var keyText = ""
    private var publicKey = ""

    private val saveKey =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            if (uri != null) save(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_gen)
        applySystemBarInsets(findViewById(R.id.root))

        val generate = findViewById<Button>(R.id.generate)
        generate.setOnClickListener {
            val comment = findViewById<EditText>(R.id.comment).text.toString().trim()
            val pass = findViewById<EditText>(R.id.passphrase).text.toString()
            if (pass != findViewById<EditText>(R.id.passphrase2).text.toString()) {
                return@setOnClickListener toast("Паролите не съвпадат.")
            }
            generate.isEnabled = false
            lifecycleScope.launch {
                // bcrypt with 16 rounds takes a while, so making the key and reading it back both run
                // off the main thread.
                val (text, info) = withContext(Dispatchers.Default) {
                    val text = privateKey(Ed25519PrivateKeyParameters(SecureRandom()), comment, pass)
                    text to KeyInfo.read(text, pass)
                }
                keyText = text
                publicKey = if (comment.isEmpty()) info.publicKey else "${info.publicKey} $comment"
                findViewById<TextView>(R.id.fingerprint).text = info.fingerprint
                findViewById<TextView>(R.id.publicKey).text = publicKey
                findViewById<EditText>(R.id.fileName).setText("id_ed25519")
                findViewById<View>(R.id.form).visibility = View.GONE
                findViewById<View>(R.id.result).visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.copyPublicKey).setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("публичен ключ", publicKey))
            toast("Публичният ключ е копиран.")
        }
        findViewById<Button>(R.id.save).setOnClickListener {
            // The file picker is an external screen: the lock is skipped for this one pick.
            AppLock.allowExternalOnce()
            saveKey.launch(findViewById<EditText>(R.id.fileName).text.toString().trim())
        }
        findViewById<Button>(R.id.done).setOnClickListener { finish() }
    }

    private fun save(uri: Uri) {
        try {
            contentResolver.openOutputStream(uri)!!.use { it.write(keyText.toByteArray()) }
        } catch (e: Exception) {
            return toast("Ключът не можа да се запише: ${e.message}")
        }
        findViewById<TextView>(R.id.saved).apply {
            text = "Частният ключ е запазен в ${uri.lastPathSegment ?: uri}."
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.steps).apply {
            text = "Следващи стъпки:\n1. Добави публичния ключ в ~/.ssh/authorized_keys на сървъра.\n" +
                "2. В хоста избери вход с ключ, „Зареди от файл“ и този файл (и паролата му, ако има)."
            visibility = View.VISIBLE
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** The key as an openssh-key-v1 file; an empty [pass] leaves it unencrypted. */
    private fun privateKey(key: Ed25519PrivateKeyParameters, comment: String, pass: String): String {
        val pub = key.generatePublicKey().encoded
        val check = SecureRandom().nextInt()
        val secret = Buffer.PlainBuffer().putUInt32FromInt(check).putUInt32FromInt(check)
            .putString("ssh-ed25519").putBytes(pub).putBytes(key.encoded + pub).putString(comment)
        // Padded with 1, 2, 3… to the cipher's block size.
        val block = if (pass.isEmpty()) 8 else 16
        var i = 1
        while (secret.available() % block != 0) secret.putByte((i++).toByte())
        val out = Buffer.PlainBuffer().putRawBytes("openssh-key-v1\u0000".toByteArray())
        var data = secret.compactData
        if (pass.isEmpty()) {
            out.putString("none").putString("none").putString("")
        } else {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val kdf = ByteArray(48)
            BCrypt().pbkdf(pass.toByteArray(), salt, 16, kdf)
            data = Cipher.getInstance("AES/CTR/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(kdf, 0, 32, "AES"), IvParameterSpec(kdf, 32, 16))
                doFinal(data)
            }
            out.putString("aes256-ctr").putString("bcrypt")
                .putBytes(Buffer.PlainBuffer().putBytes(salt).putUInt32(16).compactData)
        }
        out.putUInt32(1).putBytes(Buffer.PlainBuffer().putString("ssh-ed25519").putBytes(pub).compactData)
            .putBytes(data)
        val body = Base64.getEncoder().encodeToString(out.compactData).chunked(70).joinToString("\n")
        return "-----BEGIN OPENSSH PRIVATE KEY-----\n$body\n-----END OPENSSH PRIVATE KEY-----\n"
    }
}
