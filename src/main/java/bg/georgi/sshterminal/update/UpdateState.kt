package bg.georgi.sshterminal.update

/** What the updater is doing, as the banner and the settings section show it. */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    object UpToDate : UpdateState()
    /** percent is null while the size is unknown. */
    data class Downloading(val info: UpdateInfo, val percent: Int?) : UpdateState()
    data class Ready(val info: UpdateInfo) : UpdateState()
    data class NeedsPermission(val info: UpdateInfo) : UpdateState()
    data class Installing(val info: UpdateInfo) : UpdateState()
    data class Failed(val message: String) : UpdateState()
}
