package bg.georgi.sshterminal

import androidx.appcompat.app.AppCompatActivity

class LockActivity : AppCompatActivity()
