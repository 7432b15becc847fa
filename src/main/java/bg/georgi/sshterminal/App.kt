/*
 * Runs once per process start: it puts the bundled BouncyCastle provider in place under the "BC"
 * name, then initialises the host store, known hosts, settings, app lock and session manager with
 * the application.
 */
package bg.georgi.sshterminal

import android.app.Application
import android.content.Context
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Replace the platform's "BC" provider with the bundled BouncyCastle.
        Security.removeProvider("BC")
        Security.addProvider(BouncyCastleProvider())
        HostStore.init(this)
        KnownHosts.init(this)
        Settings.init(this)
        AppLock.init(this)
        SessionManager.init(this)
    }
}
