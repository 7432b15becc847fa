/*
 * Test-run setup (a JUnit RunListener named in the pom's surefire configuration): installs the
 * stand-ins for what the device itself provides before any app code runs.
 */
package bg.georgi.sshterminal.stubs

import java.security.Security
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubSetup : RunListener() {
    override fun testRunStarted(description: Description?) {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}
