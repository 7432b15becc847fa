package bg.georgi.sshterminal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import bg.georgi.sshterminal.update.Updater

/**
 * Началният екран: списъкът със сървъри.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var list: ListView
    private lateinit var empty: View
    private lateinit var activeSessions: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applySystemBarInsets(findViewById(R.id.root))

        // Open SSH sessions count as busy: the updater doesn't install over them.
        Updater.init(
            this, BuildConfig.UPDATE_URL, R.drawable.ic_stat,
            isBusy = { SessionManager.sessions.isNotEmpty() },
        )
        UpdateViews.bindBanner(this, findViewById(R.id.updateBanner))
        // Android 13+: the sessions' and the updater's notifications show only with the user's consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        activeSessions = findViewById(R.id.activeSessions)

        list.setOnItemClickListener { _, _, position, _ ->
            val host = list.adapter.getItem(position) as Host
            startActivity(
                Intent(this, TerminalActivity::class.java).putExtra(TerminalActivity.EXTRA_HOST_ID, host.id)
            )
        }
        findViewById<Button>(R.id.add).setOnClickListener {
            startActivity(Intent(this, HostEditActivity::class.java))
        }
        findViewById<Button>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // TerminalActivity is singleTask: a plain intent brings back the running one with its tabs.
        activeSessions.setOnClickListener {
            startActivity(Intent(this, TerminalActivity::class.java))
        }

        // Told once per process, not on every return to the list.
        if (HostStore.loadFailed && !loadFailedShown) {
            loadFailedShown = true
            Toast.makeText(this, "Запазените сървъри не можаха да се прочетат изцяло.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on every return, so added, edited and deleted hosts show at once.
        val hosts = HostStore.all()
        list.adapter = HostAdapter(hosts)
        empty.visibility = if (hosts.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (hosts.isEmpty()) View.GONE else View.VISIBLE
        activeSessions.visibility = if (SessionManager.sessions.isEmpty()) View.GONE else View.VISIBLE
    }

    private inner class HostAdapter(hosts: List<Host>) : ArrayAdapter<Host>(this, R.layout.item_host, hosts) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.item_host, parent, false)
            val host = getItem(position)!!
            view.findViewById<TextView>(R.id.title).text = host.name
            val target = "${host.username}@${host.address}:${host.port}"
            // The group goes on a second line, under the address.
            view.findViewById<TextView>(R.id.subtitle).text =
                if (host.group.isEmpty()) target else "$target\n${host.group}"
            view.findViewById<Button>(R.id.edit).setOnClickListener {
                startActivity(
                    Intent(this@MainActivity, HostEditActivity::class.java)
                        .putExtra(HostEditActivity.EXTRA_HOST_ID, host.id)
                )
            }
            return view
        }
    }

    companion object {
        private var loadFailedShown = false
    }
}
