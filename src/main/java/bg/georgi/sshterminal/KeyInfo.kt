package bg.georgi.sshterminal

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * Вид, отпечатък и публичен ключ на частен SSH ключ (OpenSSH или PEM).
 */
data class KeyInfo(val type: String, val fingerprint: String, val publicKey: String) {
    companion object {
        /**
         * Reads the key with its passphrase (empty for none). An unreadable key or a wrong
         * passphrase throws.
         */
        fun read(text: String, passphrase: String): KeyInfo {
            val finder = passphrase.takeIf { it.isNotEmpty() }?.let { PasswordUtils.createOneOff(it.toCharArray()) }
            val keys = SSHClient(DefaultConfig()).loadKeys(text.trim() + "\n", null, finder)
            // The private part is read too: an OpenSSH file shows its public key even without the
            // passphrase.
            keys.private
            val key = keys.public
            val type = KeyType.fromKey(key).toString()
            val blob = Base64.getEncoder().encodeToString(blob(key))
            return KeyInfo(type, "SHA256:${sha256(key)}", "$type $blob")
        }

        /** The base64 part of ssh-keygen's SHA256 fingerprint, without padding. */
        fun sha256(key: PublicKey): String = Base64.getEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob(key)))

        private fun blob(key: PublicKey): ByteArray = Buffer.PlainBuffer().putPublicKey(key).compactData
    }
}
