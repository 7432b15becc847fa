package bg.georgi.sshterminal

import java.security.PublicKey

data class KeyInfo(val type: String, val fingerprint: String, val publicKey: String) {
    companion object {
        fun read(text: String, passphrase: String): KeyInfo = TODO()
        fun sha256(key: PublicKey): String = TODO()
    }
}
