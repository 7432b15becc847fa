package bg.georgi.sshterminal

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Държи списъка с живи сесии. Activity-тата не пазят сесиите в себе си, а ги взимат оттук.
 */
object SessionManager {
    /** Максимално време за чакане на отговор от диалог (сек). */
    private const val PROMPT_TIMEOUT_SECONDS = 120L

    var prompter: SessionPrompter? = null
    private val main = Handler(Looper.getMainLooper())

    // Application context за service-а и нотификацията
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Извиква се при всяка промяна (отваряне/затваряне) — винаги от main thread. */
    var onChanged: (() -> Unit)? = null

    private val list = mutableListOf<SshSession>()

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads open or
     * close sessions.
     */
    val sessions: List<SshSession>
        get() = synchronized(list) { list.toList() }

    /**
     * The new session is added before the service and listeners are notified, so the count they
     * read already includes it.
     */
    fun open(host: Host): SshSession {
        val session = SshSession(host)
        synchronized(list) { list.add(session) }
        syncService()
        notifyChanged()
        return session
    }

    fun close(session: SshSession) {
        session.close()
        synchronized(list) { list.remove(session) }
        syncService()
        notifyChanged()
    }

    fun closeAll() {
        // Iterates a snapshot copy, so close() can remove entries from the list during the loop.
        sessions.forEach(::close)
    }

    fun notifyChanged() {
        main.post {
            onChanged?.invoke()
            // The notification is refreshed only while sessions remain; with none left,
            // syncService has already stopped the service.
            if (sessions.isNotEmpty()) SessionService.refresh(appContext)
        }
    }

    /** Държи фоновия service в синхрон с живите сесии (и го затваряй само когато няма нужда). */
    private fun syncService() {
        // Sent on every change while sessions exist; only the first start runs onCreate, and later
        // starts reach onStartCommand.
        val intent = Intent(appContext, SessionService::class.java)
        if (sessions.isEmpty()) appContext.stopService(intent) else appContext.startForegroundService(intent)
    }

    /** Блокира текущата нишка, докато потребителят реши. */
    fun confirmHostKey(title: String, message: String, acceptLabel: String): Boolean {
        // If the wait times out or no prompter is set, false is returned and the key is rejected.
        var result = false
        val latch = CountDownLatch(1)
        main.post {
            val p = prompter
            // With no prompter set, the latch is released at once, so the caller does not wait for
            // the timeout.
            if (p == null) {
                latch.countDown(); return@post
            }
            p.promptHostKey(title, message, acceptLabel) { result = it; latch.countDown() }
        }
        // НЕ безкрайно чакане: ако диалогът изчезне или се загуби Activity-то, нишката
        // не бива да виси завинаги.
        latch.await(PROMPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return result
    }

    /** Блокира текущата нишка, докато е отворен диалогът за парола/код. */
    fun askPassword(title: String): String? {
        // Null is returned when no prompter is set or the 120-second wait runs out.
        var result: String? = null
        val latch = CountDownLatch(1)
        main.post {
            val p = prompter
            if (p == null) {
                latch.countDown(); return@post
            }
            p.promptPassword(title) { result = it; latch.countDown() }
        }
        latch.await(PROMPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return result
    }
}
