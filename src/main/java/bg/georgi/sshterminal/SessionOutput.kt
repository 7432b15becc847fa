/*
 * Declares the callbacks a receiver of session bytes must implement.
 */
package bg.georgi.sshterminal

interface SessionOutput {
    fun onSessionData(data: ByteArray, length: Int)
    fun awaitCapacity()
}
