/*
 * Keeps recent output bytes up to limit as a queue of copied chunks, evicting the oldest whole
 * chunks once the total exceeds the limit. bytes() joins what remains, prefixed by a notice
 * whenever anything was cut.
 */
package icu.shard.vps

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

class ReplayBuffer(private val limit: Int = 512 * 1024) {
    private val chunks = ArrayDeque<ByteArray>()
    private var size = 0
    private var truncated = false

    fun append(bytes: ByteArray) {
        // Un chunk más grande que el límite no puede retenerse entero: se guarda su cola
        // más reciente.
        val retained = if (bytes.size > limit) {
            truncated = true
            bytes.copyOfRange(bytes.size - limit, bytes.size)
        } else {
            bytes.copyOf()
        }
        chunks += retained
        size += retained.size
        // With limit 10 and chunks of 6 and 7 bytes, size 13 drops the 6, leaving 7; the newest
        // chunk is never evicted.
        while (size > limit && chunks.size > 1) {
            size -= chunks.removeFirst().size
            truncated = true
        }
    }

    fun bytes(): ByteArray {
        val out = ByteArrayOutputStream()
        if (truncated) {
            out.write("\u0018\u001B[0m\r\n— Historial reciente recuperado —\r\n".toByteArray())
        }
        for (chunk in chunks) out.write(chunk)
        return out.toByteArray()
    }
}
