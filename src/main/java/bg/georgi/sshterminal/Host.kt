/*
 * Holds one saved SSH connection with its credentials and converts it to and from the JSON object
 * that HostStore keeps. It also builds the shell command sent after login.
 */
package bg.georgi.sshterminal

import java.util.UUID
import org.json.JSONObject

data class Host(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val group: String = "",
    val address: String,
    val port: Int = 22,
    val username: String,
    val useKey: Boolean = false,
    val password: String = "",
    val privateKey: String = "",
    val passphrase: String = "",
    val startupCommand: String = "",
    val useTmux: Boolean = false,
    val tmuxSession: String = DEFAULT_TMUX_SESSION,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("group", group)
        .put("address", address)
        .put("port", port)
        .put("username", username)
        .put("useKey", useKey)
        .put("password", password)
        .put("privateKey", privateKey)
        .put("passphrase", passphrase)
        .put("startupCommand", startupCommand)
        .put("useTmux", useTmux)
        .put("tmuxSession", tmuxSession)

    /**
     * The command to inject once the shell is up: custom commands first,
     * then the tmux attach (`-A` attaches if the session exists, otherwise
     * creates it), with `set-option -q mouse on` applied to the session.
     */
    fun loginCommand(): String {
        // The escaped \; reaches tmux as a literal ;, so set-option runs as a second tmux command
        // instead of the shell splitting the line.
        val tmux = if (useTmux) "tmux new-session -A -s $tmuxSession \\; set-option -q mouse on" else ""
        // With startupCommand " cd /srv " and tmux on, this gives "cd /srv && tmux new-session -A
        // -s mobile \; set-option -q mouse on". When both parts are empty, it gives "".
        return listOf(startupCommand.trim(), tmux).filter { it.isNotEmpty() }.joinToString(" && ")
    }

    companion object {
        const val DEFAULT_TMUX_SESSION = "mobile"

        /**
         * The fields id, name, address and username are required, and getString throws if any is
         * missing. Every other field falls back to a default.
         */
        fun fromJson(o: JSONObject) = Host(
            id = o.getString("id"),
            name = o.getString("name"),
            group = o.optString("group"),
            address = o.getString("address"),
            port = o.optInt("port", 22),
            username = o.getString("username"),
            useKey = o.optBoolean("useKey"),
            password = o.optString("password"),
            privateKey = o.optString("privateKey"),
            passphrase = o.optString("passphrase"),
            startupCommand = o.optString("startupCommand"),
            useTmux = o.optBoolean("useTmux"),
            tmuxSession = o.optString("tmuxSession")
                .takeIf(::isValidTmuxSession) ?: DEFAULT_TMUX_SESSION,
        )

        /**
         * Allows 1 to 64 characters, each an ASCII letter, a digit, a hyphen or an underscore.
         */
        fun isValidTmuxSession(name: String): Boolean =
            name.isNotEmpty() && name.length <= 64 &&
                name.all {
                    it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_'
                }
    }
}
