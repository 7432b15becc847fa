/*
 * Keeps one TerminalWebView per session held by SessionManager, keyed by session id, and
 * reconciles that map with the live sessions whenever SessionManager reports a change. A single
 * TerminalInput sits beneath the views and is pointed at whichever view is visible. Text and named
 * keys, from the key bar here and through the TerminalHost callbacks, pass through onTerminalText
 * and onTerminalKey, where latched Ctrl/Alt are applied and then cleared before bytes reach the
 * session. The activity also registers as SessionManager's prompter and answers host-key and
 * password questions with dialogs. Fullscreen, keep-screen-on and secure-screen come from Settings
 * and are reapplied on create, on focus gain and on each menu toggle.
 */
package bg.georgi.sshterminal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The terminal screen. Hosts one [TerminalWebView] per open session behind a tab
 * strip, plus a bar of extra keys (arrows, modifiers, symbols, F1–F12).
 */
class TerminalActivity : AppCompatActivity(), TerminalHost, SessionPrompter {

    /**
     * Holds the one-pixel input first, then every terminal view stacked over it.
     */
    private lateinit var container: FrameLayout
    private lateinit var tabBar: View
    private lateinit var tabs: LinearLayout
    private lateinit var ctrlKey: TextView
    private lateinit var altKey: TextView

    /**
     * Insertion-ordered, so nextSession cycles through sessions in the order their views were
     * created.
     */
    private val views = LinkedHashMap<String, TerminalWebView>()
    /**
     * Main-thread handler that carries the key-repeat runnables; onDestroy drops everything still
     * queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Can name a session that has since closed; syncSessions moves it to a live one.
     */
    private var activeId: String? = null

    /** Sticky Ctrl/Alt, latched by the bar buttons; a latch is spent by whatever
     *  is sent next, typed or tapped. */
    private var ctrlOn = false
    private var altOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw under the cutout and status bar; system inset handling does the rest.
        @Suppress("DEPRECATION")
        window.attributes = window.attributes.apply {
            // Lets the window extend into the display cutout on the short edges.
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_terminal)
        applySystemBarInsets(findViewById(R.id.root))

        container = findViewById(R.id.terminals)
        // The keyboard target sits at one pixel; sessions draw themselves on top.
        input = TerminalInput(this, this)
        // Added before any terminal view, so every view added later in the FrameLayout draws above
        // it; it must also exist before syncSessions, because showActive calls input.setTarget.
        container.addView(input, FrameLayout.LayoutParams(1, 1))

        tabBar = findViewById(R.id.tabBar)
        tabs = findViewById(R.id.tabs)

        buildKeyBar()

        SessionManager.prompter = this
        // Replaces any listener already set, so only this activity reacts to session changes.
        SessionManager.onChanged = { syncSessions() }
        applyDisplaySettings()

        handleIntent(intent)
        // Covers a launch with no host id: existing sessions get views, and with no sessions the
        // activity finishes.
        syncSessions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one the activity started with.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the window state from Settings whenever the window regains focus.
        if (hasFocus) applyDisplaySettings()
    }

    override fun onResume() {
        super.onResume()
        // Nothing left to show.
        if (SessionManager.sessions.isEmpty()) finish()
    }

    override fun onDestroy() {
        // Only detach ourselves, in case another activity has taken over as prompter.
        if (SessionManager.prompter === this) SessionManager.prompter = null
        // Cleared unconditionally, unlike prompter above.
        SessionManager.onChanged = null
        handler.removeCallbacksAndMessages(null)
        // Each view is released before the map is emptied, so none is left holding its session.
        views.values.forEach { it.release() }
        views.clear()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent) {
        val hostId = intent.getStringExtra(EXTRA_HOST_ID) ?: return
        // Removed so a later call on this same Intent object finds no host id and opens no second
        // session.
        intent.removeExtra(EXTRA_HOST_ID)
        // An unknown host id ends here without opening anything or redrawing.
        val host = HostStore.get(hostId) ?: return
        activeId = SessionManager.open(host).id
        syncSessions()
    }

    /** Reconcile the views with the live sessions, then redraw the tab strip. */
    private fun syncSessions() {
        val live = SessionManager.sessions
        val liveIds = live.map { it.id }.toSet()

        // filter builds a separate list first, so removing entries from the map during this loop
        // is allowed.
        views.keys.filter { it !in liveIds }.forEach { id ->
            views.remove(id)?.let { view ->
                container.removeView(view)
                view.release()
            }
        }
        for (session in live) {
            if (views.containsKey(session.id)) continue
            val view = TerminalWebView(this, session, this)
            // New views start hidden; showActive decides which single view is shown.
            view.visibility = View.INVISIBLE
            container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
            views[session.id] = view
        }

        // Checked before choosing a fallback, since live.last() would throw on an empty list.
        if (live.isEmpty()) {
            finish()
            return
        }
        // Falls back to the last live session; with [a, b, c] where b is active and closes, live
        // becomes [a, c] and c is selected.
        if (activeId !in liveIds) activeId = live.last().id

        showActive()
        rebuildTabs(live)
        updateTabBar()
    }

    private fun showActive() {
        // Exactly one view, the active one, is visible; every other view stays invisible.
        views.forEach { (id, view) -> view.visibility = if (id == activeId) View.VISIBLE else View.INVISIBLE }
        input.setTarget(views[activeId])
        input.requestFocus()
    }

    private fun select(id: String) {
        activeId = id
        showActive()
        // Rebuilt only to move the highlight to the newly selected tab.
        rebuildTabs(SessionManager.sessions)
    }

    private fun rebuildTabs(live: List<SshSession>) {
        tabs.removeAllViews()
        for (session in live) {
            val state = session.state
            // CLOSED counts as dead as well, so it also gets the inline close button.
            val failed = state == SshSession.State.FAILED || state == SshSession.State.CLOSED
            // Ambient state in the tab itself: live, dialling, or dead.
            val label = when {
                failed -> session.host.name
                state == SshSession.State.CONNECTED -> "● ${session.host.name}"
                else -> "○ ${session.host.name}"
            }
            val tab = barButton(label).apply {
                if (session.id == activeId) {
                    setTextColor(getColor(R.color.accent))
                    setTypeface(null, Typeface.BOLD)
                }
                setOnClickListener { select(session.id) }
                // Returning true consumes the long press, so the tab's click does not fire as
                // well.
                setOnLongClickListener { confirmClose(session); true }
            }
            tabs.addView(tab)

            // A dead session gets its close button inline.
            if (failed) {
                val close = barButton("✕").apply {
                    minWidth = 0
                    // No left padding, so the ✕ sits right up against its own tab.
                    setPadding(0, paddingTop, paddingRight, paddingBottom)
                    contentDescription = "Затвори „${session.host.name}“"
                    setOnClickListener { SessionManager.close(session) }
                }
                tabs.addView(close)
            }
        }
        // The "+" button always ends the strip.
        tabs.addView(barButton("+").apply {
            setOnClickListener { openHostList() }
        })
    }

    /** Back to the host list. */
    private fun openHostList() {
        // This activity is not finished, so open sessions keep running behind the host list.
        startActivity(Intent(this, MainActivity::class.java))
    }

    private fun confirmClose(session: SshSession) {
        AlertDialog.Builder(this)
            .setTitle("Да затворя ли „${session.host.name}“?")
            .setPositiveButton("Затвори") { _, _ -> SessionManager.close(session) }
            .setNegativeButton("Отказ", null)
            .show()
    }

    // ---------------------------------------------------------------- Input --

    /** The live field the on-screen keyboard types into; sessions draw on top. */
    private lateinit var input: TerminalInput

    private fun buildKeyBar() {
        val keys = findViewById<LinearLayout>(R.id.keys)

        // Repeating keys get a touch listener instead of a click listener, so they fire on press
        // rather than on release.
        fun add(label: String, repeat: Boolean = false, action: () -> Unit): TextView {
            val button = barButton(label)
            if (repeat) {
                attachRepeat(button, action)
            } else {
                button.setOnClickListener { action() }
            }
            keys.addView(button)
            return button
        }

        add("⋮") { showMenu(keys) }
        add("⇆") { nextSession() }
        add("ESC") { special("esc") }
        add("TAB") { special("tab") }
        // A second tap before any key is sent releases the latch again.
        ctrlKey = add("CTRL") { ctrlOn = !ctrlOn; refreshModifiers() }
        altKey = add("ALT") { altOn = !altOn; refreshModifiers() }
        add("←", repeat = true) { special("left") }
        add("↓", repeat = true) { special("down") }
        add("↑", repeat = true) { special("up") }
        add("→", repeat = true) { special("right") }
        add("HOME") { special("home") }
        add("END") { special("end") }
        add("PGUP", repeat = true) { special("pgup") }
        add("PGDN", repeat = true) { special("pgdn") }
        add("DEL", repeat = true) { special("del") }
        for (symbol in listOf("|", "/", "-", "~", "_", ":", "\\", "\"", "'", "`", "\$", "&",
                "*", "<", ">", "{", "}", "[", "]")) {
            // Goes through onTerminalText rather than straight to the session, so latched Ctrl/Alt
            // also apply to these symbols.
            add(symbol) { views[activeId]?.let { onTerminalText(it, symbol) } }
        }
        for (i in 1..12) {
            add("F$i") { special("f$i") }
        }
        // Raises the on-screen keyboard for the active terminal.
        add("⌨") { views[activeId]?.let { onTerminalTap(it) } }
    }

    /** Fire once on press, then re-send every 60 ms after a 400 ms hold. */
    private fun attachRepeat(view: View, action: () -> Unit) {
        // Reposts itself until removed; there is one runnable per button, so removeCallbacks
        // cancels only that button's repeat.
        val repeat = object : Runnable {
            override fun run() {
                action()
                handler.postDelayed(this, 60)
            }
        }
        // Returning true consumes every event, including moves, which are otherwise ignored. Held
        // for 600 ms, a button fires at 0, 400, 460, 520 and 580 ms, five sends in all.
        view.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    action()
                    v.isPressed = true
                    handler.postDelayed(repeat, 400)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    handler.removeCallbacks(repeat)
                }
            }
            true
        }
    }

    /** A plain text button for the tab strip and the key bar. */
    private fun barButton(label: String) = TextView(this).apply {
        text = label
        textSize = 14f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        // Converts dp to pixels; at a density of 2.0, the 40 dp minimum width becomes 80 px.
        val dp = resources.displayMetrics.density
        minWidth = (40 * dp).toInt()
        setPadding((10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt())
        isClickable = true
        isFocusable = false  // keeps focus on the terminal input
    }

    private fun refreshModifiers() {
        ctrlKey.setTextColor(if (ctrlOn) getColor(R.color.accent) else Color.WHITE)
        altKey.setTextColor(if (altOn) getColor(R.color.accent) else Color.WHITE)
    }

    /** A named key (arrows, fN…), with whatever is latched applied. */
    private fun special(name: String) {
        // Passes no hardware modifiers; any latched Ctrl/Alt is added inside onTerminalKey.
        views[activeId]?.let { onTerminalKey(it, name, 0) }
    }

    /** One-shot: the latch goes as soon as the key does. */
    private fun clearModifiers() {
        // Skips the redraw when nothing is latched.
        if (ctrlOn || altOn) {
            ctrlOn = false; altOn = false
            refreshModifiers()
        }
    }

    /** Jump to the next live session. */
    private fun nextSession() {
        val ids = views.keys.toList()
        if (ids.size < 2) return
        // With [a, b, c] and c active, (2 + 1) % 3 = 0 selects a; an activeId missing from the
        // list gives index -1, which maps to 0.
        select(ids[(ids.indexOf(activeId) + 1) % ids.size])
    }

    /** Insert from the system clipboard. */
    private fun pasteClipboard() {
        val text = getSystemService(ClipboardManager::class.java)
            .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, "Клипбордът е празен.", Toast.LENGTH_SHORT).show()
            return
        }
        views[activeId]?.paste(text)
    }

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item ids 1 to 6 are matched by the click listener below.
        menu.menu.add(0, 1, 0, "Постави")
        menu.menu.add(0, 2, 1, "Нова сесия")
        // Check marks show the Settings values as they stood when the menu opened.
        menu.menu.add(0, 3, 2, "Цял екран")
            .setCheckable(true).isChecked = Settings.fullscreen
        menu.menu.add(0, 4, 3, "Екранът да не изгасва")
            .setCheckable(true).isChecked = Settings.keepScreenOn
        menu.menu.add(0, 5, 4, "Скрий от скрийншоти")
            .setCheckable(true).isChecked = Settings.secureScreen
        menu.menu.add(0, 6, 5, "Затвори сесията")

        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> pasteClipboard()
                2 -> openHostList()
                3 -> {
                    Settings.fullscreen = !Settings.fullscreen
                    applyDisplaySettings()
                }
                4 -> {
                    Settings.keepScreenOn = !Settings.keepScreenOn
                    applyDisplaySettings()
                }
                5 -> {
                    Settings.secureScreen = !Settings.secureScreen
                    applyDisplaySettings()
                }
                // Closes only after the same confirmation dialog a long press on the tab shows.
                6 -> views[activeId]?.let { view -> confirmClose(view.session) }

                else -> {}
            }
            true
        }
        menu.show()
    }

    private fun applyDisplaySettings() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // In fullscreen, a swipe brings the bars back only briefly.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (Settings.fullscreen) hide(WindowInsetsCompat.Type.systemBars())
            else show(WindowInsetsCompat.Type.systemBars())
        }
        // Tab bar visibility depends on fullscreen, so it is recomputed along with the window.
        updateTabBar()
        setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, Settings.keepScreenOn)
        setWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, Settings.secureScreen)
    }

    private fun updateTabBar() {
        // In fullscreen the tab bar is hidden unless there is more than one session.
        val showTabBar = !(Settings.fullscreen && SessionManager.sessions.size <= 1)
        tabBar.visibility = if (showTabBar) View.VISIBLE else View.GONE
    }

    private fun setWindowFlag(flag: Int, on: Boolean) {
        if (on) window.addFlags(flag) else window.clearFlags(flag)
    }

    // ----------------------------------------------------- TerminalHost --

    override fun onTerminalText(view: TerminalWebView, text: String) {
        // Ctrl is applied first and ESC is prefixed afterwards, so with both latched and "x"
        // typed, the output is ESC followed by applyCtrl("x").
        var out = text
        if (ctrlOn) {
            out = TerminalWebView.applyCtrl(out)
        }
        if (altOn) {
            // As MetaSendsEscape: a leading ESC.
            out = "\u001B$out"
        }
        // The latches are spent even when the view or session does nothing with the bytes.
        clearModifiers()
        // Typing jumps to the bottom.
        view.scrollToBottom()
        view.session.send(out.toByteArray(Charsets.UTF_8))
    }

    override fun onTerminalKey(view: TerminalWebView, name: String, hardwareMods: Int) {
        // Latched Alt/Ctrl combine with any modifiers on the hardware event
        // (xterm modifier bits: 2 = Alt, 4 = Ctrl).
        var mods = hardwareMods
        if (altOn) mods = mods or 2
        // With Ctrl latched and hardwareMods 0, mods becomes 4; with both latched it becomes 6.
        if (ctrlOn) mods = mods or 4
        clearModifiers()
        view.sendSpecialKey(name, mods)
    }

    override fun onTerminalTap(view: TerminalWebView) {
        // Focus comes first, because the input method manager shows the keyboard for the view that
        // has focus.
        input.requestFocus()
        getSystemService(InputMethodManager::class.java)
            .showSoftInput(input, 0)
    }

    override fun onTerminalCopy(text: String) {
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("terminal", text))
        Toast.makeText(this, "Копирано", Toast.LENGTH_SHORT).show()
    }

    // --------------------------------------------------- SessionPrompter --

    override fun promptHostKey(title: String, message: String, acceptLabel: String, result: (Boolean) -> Unit) {
        // A button click is followed by a dismissal, so this guard makes sure result runs only
        // once; a dismissal with no button pressed counts as a refusal.
        var answered = false
        fun answer(accepted: Boolean) {
            if (!answered) { answered = true; result(accepted) }
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(acceptLabel) { _, _ -> answer(true) }
            .setNegativeButton("Откажи връзката") { _, _ -> answer(false) }
            .setOnDismissListener { answer(false) }
            .show()
    }

    /**
     * This dialog stays cancelable, so Back or an outside tap dismisses it and answers null.
     */
    override fun promptPassword(title: String, result: (String?) -> Unit) {
        var answered = false
        fun answer(value: String?) {
            if (!answered) { answered = true; result(value) }
        }
        val field = EditText(this).apply {
            // The password variation hides the typed characters on screen.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(field)
            .setPositiveButton("Вход") { _, _ -> answer(field.text.toString()) }
            .setNegativeButton("Отказ") { _, _ -> answer(null) }
            .setOnDismissListener { answer(null) }
            .show()
    }

    companion object {
        /**
         * Intent extra that carries the id of the host to connect to; handleIntent reads it and
         * then removes it.
         */
        const val EXTRA_HOST_ID = "host_id"
    }
}
