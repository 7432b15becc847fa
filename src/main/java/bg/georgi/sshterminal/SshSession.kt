package bg.georgi.sshterminal

import java.io.IOException
import java.io.OutputStream
import java.security.PublicKey
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread

import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * One SSH host session. It connects when started, re-establishes a dropped
 * connection with backoff and is torn down when closed.
 */
class SshSession(val host: Host) {

    val id: String = UUID.randomUUID().toString()

    @Volatile
    var state: State = State.IDLE
        /**
         * Every state change notifies SessionManager, including the CLOSED set by close() from the
         * caller's thread.
         */
        private set(value) {
            field = value
            SessionManager.notifyChanged()
        }

    // Scrollback retained while no terminal view is attached, replayed to the
    // next view that attaches.
    private val history = ByteRing(HISTORY_BYTES)
    private val outputLock = Any()
    private var output: SessionOutput? = null

    // All outbound work - terminal input AND window-size changes - happens on
    // this single thread so keystrokes and resizes can never reorder.
    private val writer = Executors.newSingleThreadExecutor()

    @Volatile private var client: SSHClient? = null
    @Volatile private var shellInput: OutputStream? = null
    @Volatile private var shell: Session.Shell? = null
    @Volatile private var cols = 80
    @Volatile private var rows = 24
    @Volatile private var closed = false
    @Volatile private var hostKeyRejected = false
    /**
     * Read and written only on the worker thread, by authenticate() and runLoop().
     */
    private var enteredPassword: String? = null
    private var worker: Thread? = null

    fun attach(target: SessionOutput) {
        synchronized(outputLock) {
            // Replay first, under the same lock emit() takes, so no live
            // bytes can slip in between the history and the live stream.
            val replay = history.snapshot()
            // The snapshot is delivered before the target is stored, so the view gets history
            // first and then live output.
            if (replay.isNotEmpty()) target.onSessionData(replay, replay.size)
            output = target
        }
    }

    fun detach(target: SessionOutput) {
        synchronized(outputLock) {
            // Only the current target is cleared, so a late detach from an old view does not drop
            // a newer one.
            if (output === target) output = null
        }
    }

    @Synchronized
    fun start() {
        if (closed) return
        // A second start() while a connect attempt is running does nothing.
        if (worker?.isAlive == true) return // a connect attempt is already running
        worker = thread(name = "ssh-${host.name}", isDaemon = true) { runLoop() }
    }

    /** Records the terminal's size; applied to the PTY now or at the next connect. */
    fun resize(newCols: Int, newRows: Int) {
        // The size is kept even after close, and connectAndPump applies it when it allocates the
        // PTY.
        cols = newCols
        rows = newRows
        if (closed) return
        // Off the calling thread, on the same writer as the terminal input.
        writer.execute {
            // Before connecting, shell is null and nothing is sent, and errors from a dying
            // channel are ignored.
            try { shell?.changeWindowDimensions(newCols, newRows, 0, 0) } catch (e: Exception) {}
        }
    }

    /**
     * Terminal input. After a failure, any input containing Enter doubles as
     * "retry now" and is not sent.
     */
    fun send(bytes: ByteArray) {
        if (closed) return
        // Keystrokes without Enter are still queued while FAILED, and shellInput is null then, so
        // they write nothing.
        if (state == State.FAILED && bytes.contains('\r'.code.toByte())) {
            start()
            return
        }
        writer.execute {
            try {
                shellInput?.apply {
                    write(bytes)
                    flush()
                }
            } catch (e: IOException) {
                // connection just went away - the loop sees that and reconnects
            }
        }
    }

    fun close() {
        if (closed) return
        closed = true
        // Interrupting wakes the retry sleep so runLoop returns at once.
        worker?.interrupt()
        val ssh = client
        // Disconnect is queued behind pending writes so they run first, and shutdown() still lets
        // queued tasks finish.
        writer.execute {
            if (ssh != null) {
                try { ssh.disconnect() } catch (e: Exception) {}
            }
        }
        writer.shutdown()
        state = State.CLOSED
    }

    /** A failure retrying cannot fix. */
    private class FatalError(message: String) : Exception(message)

    /** Connects, pumps output, and loops reconnects until the session ends or fails. */
    private fun runLoop() {
        var attempt = 0
        while (!closed) {
            try {
                state = State.CONNECTING
                status("Свързване с ${host.address}:${host.port}…", YELLOW)
                // attempt resets only once a shell is running, so a session that connected and
                // then dropped starts backing off from 2 s again.
                val connected = connectAndPump { attempt = 0 }
                // The loop ended because of close(), so there is no status or retry.
                if (closed) return
                // The shell ended without us asking: the link dropped.
                if (!connected) throw IOException("връзката се затвори")
                status("Сесията приключи. Затвори я с ✕ в таба.", YELLOW)
                state = State.CLOSED
                return
            } catch (e: FatalError) {
                fail(e.message ?: "Грешка")
                return
            } catch (e: UserAuthException) {
                // Forget a wrong password so it is asked for again.
                enteredPassword = null
                fail("Отказан вход. Провери потребителя и данните за вход.")
                return
            } catch (e: Exception) {
                // Closing during connect makes the client throw, and that is not treated as a
                // failure.
                if (closed) return
                // A refused host key also surfaces as a connect exception, and this flag keeps it
                // from being retried.
                if (hostKeyRejected) {
                    hostKeyRejected = false
                    fail("Ключът на сървъра не е приет.")
                    return
                }
                attempt++
                if (attempt > MAX_RETRIES) {
                    fail("Връзката не се възстанови: ${e.message}")
                    return
                }
                // 2, 4, 8, 16, then 30 s between attempts.
                val waitSeconds = minOf(30, 1 shl minOf(attempt, 5))
                state = State.RETRY_WAIT
                status("Няма връзка (${e.message}). Нов опит след $waitSeconds с…", YELLOW)
                try {
                    Thread.sleep(waitSeconds * 1000L)
                } catch (e: InterruptedException) {
                    return
                }
            } finally {
                // This runs on every exit, including return, so send() and resize() reach no stale
                // channel.
                shell = null
                shellInput = null
                val ssh = client
                client = null
                if (ssh != null) {
                    try { ssh.disconnect() } catch (e: Exception) {}
                }
            }
        }
    }

    private fun fail(message: String) {
        status("$message Натисни Enter за нов опит или ✕ в таба, за да затвориш.", RED)
        state = State.FAILED
    }

    /** Returns once the shell has ended; false means the connection is gone. */
    private fun connectAndPump(onConnected: () -> Unit): Boolean {
        val config = DefaultConfig()
        // Keep idle connections alive.
        config.keepAliveProvider = KeepAliveProvider.KEEP_ALIVE
        val ssh = SSHClient(config)
        client = ssh
        ssh.connection.keepAlive.keepAliveInterval = KEEPALIVE_SECONDS
        ssh.connectTimeout = CONNECT_TIMEOUT_MS
        ssh.addHostKeyVerifier(Verifier())
        ssh.connect(host.address, host.port)
        authenticate(ssh)

        val channel = ssh.startSession()
        // The PTY starts with the last size resize() recorded.
        channel.allocatePTY(TERM, cols, rows, 0, 0, emptyMap())
        val shellChannel = channel.startShell()
        shell = shellChannel
        shellInput = shellChannel.outputStream
        onConnected()
        state = State.CONNECTED
        // The size may have changed while connecting and changeWindowDimensions
        // is a no-op on a channel that does not exist yet.
        shellChannel.changeWindowDimensions(cols, rows, 0, 0)

        // Run the host's login command, if it has one.
        host.loginCommand().let { cmd ->
            if (cmd.isNotEmpty()) send(("$cmd\r").toByteArray())
        }

        val input = shellChannel.inputStream
        val buffer = ByteArray(16 * 1024)
        while (!closed) {
            val n = input.read(buffer)
            if (n < 0) break
            emit(buffer, n)
        }
        // At EOF with the transport still up, the remote shell exited normally (true). A lost
        // transport gives false.
        return ssh.isConnected
    }

    private fun authenticate(ssh: SSHClient) {
        if (host.useKey) {
            // An empty passphrase means no password finder, so the key is read as unencrypted.
            val passphrase = host.passphrase.takeIf { it.isNotEmpty() }?.toCharArray()
            val finder = passphrase?.let { PasswordUtils.createOneOff(it) }
            // An unreadable key will not become readable, so this is not retried.
            val keys = try {
                ssh.loadKeys(host.privateKey, null, finder)
            } catch (e: IOException) {
                throw FatalError("Частният ключ не може да се прочете: ${e.message}.")
            }
            ssh.authPublickey(host.username, keys)
            return
        }
        // The order is the stored password, then one entered earlier, then a prompt. A cancelled
        // prompt is fatal.
        val password = host.password.ifEmpty { enteredPassword }
            ?: SessionManager.askPassword("Парола за ${host.username}@${host.address}")
            ?: throw FatalError("Не е въведена парола.")
        ssh.authPassword(host.username, password)
        // This is reached only after authPassword succeeds, so a rejected password is never
        // remembered.
        if (host.password.isEmpty()) enteredPassword = password
    }

    private fun status(text: String, color: String) {
        val bytes = ("\r\n$color[$text]$RESET\r\n").toByteArray()
        emit(bytes, bytes.size)
    }

    private fun emit(data: ByteArray, length: Int) {
        // History and delivery share the lock with attach(), so bytes reach history and the view
        // in the same order.
        val target = synchronized(outputLock) {
            history.write(data, length)
            output?.also { it.onSessionData(data, length) }
        }
        // Wait, outside the lock, for the attached view to catch up.
        target?.awaitCapacity()
    }

    /**
     * Trust-on-first-use host key check: a new key is confirmed by the user and
     * remembered, and a changed key must be accepted explicitly.
     */
    private inner class Verifier : HostKeyVerifier {
        override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
            // Stored and presented keys are compared as this whole string, so a type change also
            // counts as a changed key.
            val fingerprint = "${KeyType.fromKey(key)} SHA256:${KeyInfo.sha256(key)}"
            val known = KnownHosts.get(host.address, host.port)
            if (known == fingerprint) return true

            val accepted = if (known == null) {
                SessionManager.confirmHostKey(
                    title = "Нов сървър",
                    message = "Първа връзка с ${host.address}:${host.port}.\n\n" +
                        "$fingerprint\n\n" +
                        "Доверяваш ли се на този ключ?",
                    acceptLabel = "Доверявам се",
                )
            } else {
                SessionManager.confirmHostKey(
                    title = "ВНИМАНИЕ: ключът на сървъра е сменен",
                    message = "Възможно е някой да подслушва връзката, освен ако " +
                        "нарочно не си сменял ключа или сървъра.\n\n" +
                        "Запазен:\n$known\n\nНов:\n$fingerprint",
                    acceptLabel = "Приеми новия ключ",
                )
            }
            if (accepted) KnownHosts.put(host.address, host.port, fingerprint)
            else hostKeyRejected = true
            return accepted
        }

        override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
            emptyList()
    }

    enum class State { IDLE, CONNECTING, CONNECTED, RETRY_WAIT, FAILED, CLOSED }

    private companion object {
        const val HISTORY_BYTES = 1024 * 1024
        const val KEEPALIVE_SECONDS = 20
        const val CONNECT_TIMEOUT_MS = 15_000
        // Failed connection attempts in a row before giving up.
        const val MAX_RETRIES = 30

        const val TERM = "xterm-256color"
        const val RESET = "\u001b[0m"
        const val RED = "\u001b[31m"
        const val YELLOW = "\u001b[33m"
    }
}
