/*
 * Keeps only the most recent capacity bytes written, overwriting the oldest; snapshot() copies
 * them out oldest first.
 */
package bg.georgi.sshterminal

internal class ByteRing(private val capacity: Int) {
    private val buf = ByteArray(capacity)
    private var head = 0   // next write position
    private var size = 0

    fun write(data: ByteArray, length: Int) {
        // With capacity 4 and length 10, start is 6, so only the last four bytes are copied.
        val start = maxOf(0, length - capacity)
        for (i in start until length) {
            buf[head] = data[i]
            head = (head + 1) % capacity
        }
        size = minOf(capacity, size + length)
    }

    fun snapshot(): ByteArray {
        val out = ByteArray(size)
        // With capacity 4, head 1 and size 4, the oldest byte sits at index 1.
        val start = (head - size + capacity) % capacity
        for (i in 0 until size) out[i] = buf[(start + i) % capacity]
        return out
    }
}
