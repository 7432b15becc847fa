package bg.georgi.sshterminal.update

import android.content.Context

object UpdateNotifier {
    fun ensureChannel(context: Context): Unit = TODO()
    fun show(context: Context, title: String, text: String, installAction: Boolean): Unit = TODO()
}
