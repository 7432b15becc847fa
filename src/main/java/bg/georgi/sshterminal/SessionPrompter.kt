package bg.georgi.sshterminal

/**
 * Мост от фоновите нишки на SSH към UI-то: показва диалог и подава резултата обратно.
 * Текущият се пази в [SessionManager].
 */
interface SessionPrompter {
    /**
     * The result callback is awaited by a blocked thread for up to 120 seconds, so it must be
     * invoked.
     */
    fun promptPassword(title: String, result: (String?) -> Unit)
    fun promptHostKey(title: String, message: String, acceptLabel: String, result: (Boolean) -> Unit)
}
