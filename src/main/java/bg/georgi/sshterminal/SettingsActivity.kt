package bg.georgi.sshterminal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsActivity : AppCompatActivity() {

    private lateinit var lockSwitch: MaterialSwitch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val root = findViewById<View>(R.id.root)
        applySystemBarInsets(root)

        // App lock: само кликът задейства проверката; switch-ът се управлява ръчно,
        // защото при отказ/отмяна трябва да остане в предишното си състояние.
        lockSwitch = findViewById(R.id.appLock)
        // This is a click listener rather than a checked-change listener, so setting isChecked in
        // code never calls toggleLock.
        lockSwitch.setOnClickListener { toggleLock() }

        findViewById<Button>(R.id.generateKey).setOnClickListener {
            startActivity(Intent(this, KeyGenActivity::class.java))
        }

        // Банер и секция за обновления.
        UpdateViews.bindBanner(this, findViewById(R.id.updateBanner))
        UpdateViews.bindSection(this, root)
    }

    override fun onResume() {
        super.onResume()
        // Re-synced on resume in case the setting changed while this screen was hidden.
        lockSwitch.isChecked = Settings.appLock
    }

    private fun toggleLock() {
        // The target state comes from the stored setting, not the switch, because the click has
        // already flipped the switch.
        val enable = !Settings.appLock
        // The switch is reset to the stored value until authentication succeeds.
        lockSwitch.isChecked = Settings.appLock // остави го верен на запазеното, докато не потвърдим

        if (!AppLock.available(this)) {
            if (enable) {
                Toast.makeText(
                    this,
                    "Първо задай заключване на екрана (PIN, парола или отпечатък) в настройките на устройството.",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                // Turning the lock off needs no authentication here because the device has no lock
                // to verify against.
                Settings.appLock = false // без заключване на устройството не може да остане включено
                lockSwitch.isChecked = false
            }
            return
        }

        AppLock.authenticate(
            this,
            if (enable) "Включи заключването" else "Изключи заключването",
        ) { ok, _ ->
            if (ok) Settings.appLock = enable
            // This also runs on failure or cancel, so the switch returns to the stored value.
            lockSwitch.isChecked = Settings.appLock
        }
    }
}
