/*
 * Creates or edits one SSH host entry. onCreate binds the views and wires the tmux and auth-method
 * toggles. If the intent carries a host id that HostStore knows, it fills the form from that host.
 * A private key arrives from a picked file or from pasted text, and both paths end in acceptKey.
 * acceptKey keeps the trimmed key in keyText, refreshes the key views through showKeyState and
 * starts readKey, a coroutine that shows the key's type and fingerprint and enables copying its
 * public key. save validates the form, copies the existing host (or a blank one) with the new
 * values and writes it through HostStore.
 */
package bg.georgi.sshterminal

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HostEditActivity : AppCompatActivity() {

    private lateinit var name: EditText
    private lateinit var group: EditText
    private lateinit var address: EditText
    private lateinit var port: EditText
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var privateKey: EditText
    private lateinit var passphrase: EditText
    private lateinit var authKey: RadioButton
    private lateinit var startup: EditText
    private lateinit var useTmux: CheckBox
    private lateinit var tmuxSession: EditText
    /**
     * Containers that showKeyState switches between: the summary of a loaded key and the paste
     * field.
     */
    private lateinit var keyLoaded: android.view.View
    private lateinit var keyInput: android.view.View
    private lateinit var keySummary: TextView
    private lateinit var copyPublicKey: Button
    private lateinit var replaceKey: Button

    /**
     * Null for a new host. save uses it as the copy base, so properties the form does not show,
     * such as id, are kept.
     */
    private var existing: Host? = null

    /**
     * Зареденият частен ключ (OpenSSH). Пази се тук, а не в полето за
     * въвеждане, което се скрива, щом има зареден ключ.
     */
    private var keyText: String = ""
    /**
     * True while the paste field is shown over an already loaded key. acceptKey and the remove
     * button reset it to false.
     */
    private var replacing: Boolean = false

    /** Публичният ключ, изведен от заредения частен ключ. */
    internal var publicKey: String? = null
    /**
     * The latest readKey coroutine. It is cancelled before each new read and on removal, so an
     * older result cannot overwrite a newer state.
     */
    private var readJob: Job? = null

    /**
     * A null uri means the picker was cancelled, and then nothing changes.
     */
    private val pickKey = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadKey(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the content is shown, so passwords and the key stay out of screenshots and
        // recent-apps thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_host_edit)
        applySystemBarInsets(findViewById(R.id.root))

        name = findViewById(R.id.name)
        group = findViewById(R.id.group)
        address = findViewById(R.id.address)
        port = findViewById(R.id.port)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        privateKey = findViewById(R.id.privateKey)
        passphrase = findViewById(R.id.passphrase)
        startup = findViewById(R.id.startup)
        useTmux = findViewById(R.id.useTmux)
        tmuxSession = findViewById(R.id.tmuxSession)

        val tmuxSection = findViewById<android.view.View>(R.id.tmuxSection)
        useTmux.setOnCheckedChangeListener { _, checked ->
            tmuxSection.visibility = if (checked) android.view.View.VISIBLE else android.view.View.GONE
        }
        authKey = findViewById(R.id.authKey)
        val keySection = findViewById<android.view.View>(R.id.keySection)
        // This listener only changes visibility. Which credentials are stored is decided in save
        // from authKey.isChecked.
        findViewById<RadioGroup>(R.id.authGroup).setOnCheckedChangeListener { _, id ->
            val key = id == R.id.authKey
            keySection.visibility = if (key) android.view.View.VISIBLE else android.view.View.GONE
            password.visibility = if (key) android.view.View.GONE else android.view.View.VISIBLE
        }
        findViewById<Button>(R.id.loadKey).setOnClickListener {
            // Избирачът на файлове е външна активност — заключването се
            // пропуска само за този избор.
            AppLock.allowExternalOnce()
            // Accepts any MIME type; loadKey checks the content instead.
            pickKey.launch(arrayOf("*/*"))
        }
        // Must run before fill. fill calls showKeyState and readKey, which use the lateinit key
        // views set up here.
        setUpKeyViews()
        findViewById<Button>(R.id.save).setOnClickListener { save() }

        // An unknown id leaves existing null, so the form stays empty and save creates a new host.
        existing = intent.getStringExtra(EXTRA_HOST_ID)?.let { HostStore.get(it) }
        existing?.let { fill(it) }
    }

    private fun fill(h: Host) {
        name.setText(h.name)
        group.setText(h.group)
        address.setText(h.address)
        port.setText(h.port.toString())
        username.setText(h.username)
        password.setText(h.password)
        passphrase.setText(h.passphrase)
        // The stored key is trimmed here, and save adds a single trailing newline back.
        keyText = h.privateKey.trim()
        showKeyState()
        if (keyText.isNotEmpty()) readKey()
        startup.setText(h.startupCommand)
        useTmux.isChecked = h.useTmux
        tmuxSession.setText(h.tmuxSession)
        // Key auth is checked only when useKey is true. Checking it after the listener was
        // registered also shows the key section.
        if (h.useKey) authKey.isChecked = true

        // The delete button is shown only when an existing host is being edited.
        findViewById<Button>(R.id.delete).apply {
            visibility = android.view.View.VISIBLE
            setOnClickListener {
                AlertDialog.Builder(this@HostEditActivity)
                    .setTitle("Да изтрия ли „${h.name}“?")
                    .setPositiveButton("Изтрий") { _, _ ->
                        HostStore.delete(h.id)
                        finish()
                    }
                    .setNegativeButton("Отказ", null)
                    .show()
            }
        }
    }

    private fun loadKey(uri: Uri) {
        try {
            // A null stream gives null text, which falls through to the "not a private key" toast.
            val text = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            // Only the marker substring is checked here. A real parse happens later in readKey.
            if (!text.isNullOrBlank() && text.contains("PRIVATE KEY")) acceptKey(text)
            else toast("Файлът не прилича на частен ключ.")
        } catch (e: Exception) {
            toast("Файлът не може да се прочете: ${e.message}")
        }
    }

    private fun save() {
        val nameText = name.text.toString().trim()
        val host = address.text.toString().trim()
        val user = username.text.toString().trim()
        // Empty or non-numeric input gives null, and null !in 1..65535 is true, so the port check
        // below rejects it before the !! in copy.
        val portNumber = port.text.toString().trim().toIntOrNull()
        // An empty session name falls back to the default. It is only validated when tmux is enabled.
        val tmuxSessionText = tmuxSession.text.toString().trim().ifEmpty { Host.DEFAULT_TMUX_SESSION }

        if (host.isEmpty()) return toast("Въведи адрес.")
        if (user.isEmpty()) return toast("Въведи потребител.")
        if (portNumber !in 1..65535) return toast("Портът трябва да е от 1 до 65535.")
        if (authKey.isChecked && keyText.isEmpty()) return toast("Добави частен ключ.")
        if (useTmux.isChecked && !Host.isValidTmuxSession(tmuxSessionText)) {
            return toast("Името на tmux сесията може да съдържа само латински букви, цифри, „-“ и „_“.")
        }

        val base = existing ?: Host(name = "", address = "", username = "")
        val updated = base.copy(
            name = nameText.ifEmpty { host },
            group = group.text.toString().trim(),
            address = host,
            port = portNumber!!,
            username = user,
            useKey = authKey.isChecked,
            password = if (authKey.isChecked) "" else password.text.toString(),
            privateKey = if (authKey.isChecked) "$keyText\n" else "",
            passphrase = if (authKey.isChecked) passphrase.text.toString() else "",
            startupCommand = startup.text.toString().trim(),
            useTmux = useTmux.isChecked,
            tmuxSession = if (Host.isValidTmuxSession(tmuxSessionText)) tmuxSessionText else base.tmuxSession,
        )
        // On failure the activity stays open, so the entered values are not lost.
        try {
            HostStore.save(updated)
            finish()
        } catch (e: Exception) {
            toast("Хостът не можа да се запази: ${e.message}")
        }
    }

    // --- частен ключ --------------------------------------------------------

    /**
     * Полето за частен ключ приема поставен ключ; щом в него се появи цял
     * ключ, той се приема и полето се изчиства.
     */
    private fun setUpKeyViews() {
        keyLoaded = findViewById(R.id.keyLoaded)
        keyInput = findViewById(R.id.keyInput)
        keySummary = findViewById(R.id.keySummary)
        copyPublicKey = findViewById(R.id.copyPublicKey)
        replaceKey = findViewById(R.id.replaceKey)

        // Masks the pasted key like a password.
        privateKey.transformationMethod =
            android.text.method.PasswordTransformationMethod.getInstance()

        privateKey.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Needs both the marker and the END line, so a partial paste is not accepted. When
            // acceptKey clears the field, this fires again with empty text and does nothing.
            override fun afterTextChanged(s: android.text.Editable?) {
                val text = s.toString()
                // Без trim() тук — acceptKey изрязва ключа.
                if (text.contains("PRIVATE KEY") && text.contains("-----END")) acceptKey(text)
            }
        })

        // Всяка промяна на паролата проверява заредения ключ отново, със забавяне.
        passphrase.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // A passphrase typed while no key is loaded starts no read.
                if (keyText.isNotEmpty()) readKey(debounce = true)
            }
        })

        copyPublicKey.setOnClickListener {
            // publicKey is null while a read runs or after it fails. The button is disabled then
            // too.
            val pub = publicKey ?: return@setOnClickListener
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("публичен ключ", pub))
            toast("Публичният ключ е копиран. Добави го в ~/.ssh/authorized_keys на сървъра.")
        }

        replaceKey.setOnClickListener {
            // Toggles between showing and hiding the paste field over the loaded key. Clearing the
            // field drops any half-pasted text.
            replacing = !replacing
            privateKey.text.clear()
            showKeyState()
        }
        findViewById<Button>(R.id.removeKey).setOnClickListener {
            keyText = ""
            publicKey = null
            replacing = false
            // Иначе забавеното четене може да се върне да нарисува пръст
            // върху състоянието, което току-що сме махнали.
            readJob?.cancel()
            showKeyState()
        }

        showKeyState()
    }

    /** Приема пълен OpenSSH ключ — идва КАКТО от paste, така и от зареден файл. */
    private fun acceptKey(text: String) {
        keyText = text.trim()
        replacing = false
        // The field is cleared only if it has text. The clear triggers the key TextWatcher once
        // more, with empty text.
        if (privateKey.text.isNotEmpty()) privateKey.text.clear()
        showKeyState()
        readKey()
    }

    private fun showKeyState() {
        val loaded = keyText.isNotEmpty()
        keyLoaded.visibility = if (loaded) android.view.View.VISIBLE else android.view.View.GONE
        // The paste field shows when no key is loaded, or while replacing one.
        keyInput.visibility = if (!loaded || replacing) android.view.View.VISIBLE else android.view.View.GONE
        replaceKey.text = if (replacing) "Отказ" else "Замени"
    }

    /**
     * Чете заредения ключ извън главната нишка и показва вида и отпечатъка
     * му; при успех разрешава копирането на публичния ключ.
     */
    private fun readKey(debounce: Boolean = false) {
        // Предишното четене се спира, а публичният ключ се нулира до нов резултат.
        readJob?.cancel()
        publicKey = null
        copyPublicKey.isEnabled = false
        // Key and passphrase are captured now, so edits made during the read do not change what
        // this read checks.
        val text = keyText
        val pass = passphrase.text.toString()
        // The job runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        readJob = lifecycleScope.launch {
            // При писане на парола се изчаква, преди да се чете.
            if (debounce) delay(600)
            keySummary.text = "Зареден ключ. Проверява се…"
            // KeyInfo.read runs off the main thread. runCatching turns any exception it throws
            // into a failure result instead of crashing the coroutine.
            val k = withContext(Dispatchers.Default) {
                runCatching { KeyInfo.read(text, pass) }
            }
            k.onSuccess {
                publicKey = it.publicKey
                copyPublicKey.isEnabled = true
                keySummary.text = "Зареден ключ: ${it.type}\n${it.fingerprint}"
            }
            k.onFailure {
                // The message depends on whether the passphrase was empty when this read started.
                keySummary.text = if (pass.isEmpty())
                    "Зареден ключ. Не може да се прочете: ако е с парола, въведи я по-долу."
                else "Зареден ключ. Не може да се прочете: грешна парола или неподдържан формат."
            }
        }
    }

    /**
     * Returns Unit, so save can write "return toast(...)" to show a message and stop.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // Intent extra naming the id of the host to edit. Without it, the screen creates a new
        // host.
        const val EXTRA_HOST_ID = "host_id"
    }
}
