package bg.georgi.sshterminal

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Covers the app until the device's authentication succeeds. [AppLock] starts it; it asks once
 * when shown and again on "Отключи", and closes only on success.
 */
class LockActivity : AppCompatActivity() {

    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        applySystemBarInsets(findViewById(R.id.root))
        message = findViewById(R.id.message)
        findViewById<Button>(R.id.unlock).setOnClickListener { unlock() }
        // Back leaves the app instead of revealing the screen under the lock.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })
        // Asked once when shown; a recreated screen waits for "Отключи".
        if (savedInstanceState == null) unlock()
    }

    private fun unlock() {
        AppLock.authenticate(this, "Отключи приложението") { ok, error ->
            if (ok) finish() else message.text = error
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLock.lockScreenClosed()
    }
}
