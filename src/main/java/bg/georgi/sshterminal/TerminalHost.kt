package bg.georgi.sshterminal

/**
 * What the terminal view expects from whoever owns it.
 */
interface TerminalHost {
    fun onTerminalTap(view: TerminalWebView)
    fun onTerminalText(view: TerminalWebView, text: String)
    fun onTerminalKey(view: TerminalWebView, name: String, hardwareMods: Int)
    /**
     * Receives text the user copied from the terminal.
     */
    fun onTerminalCopy(text: String)
}
