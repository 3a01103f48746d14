/*
 * Test doubles for the watch side: TestPhone connects to the channel port and sorts each framed
 * message into a queue, TestMic is Robolectric's audio source giving a sine tone with a read gate
 * and a one-shot failure, and waitFor polls a condition until it holds or time runs out.
 */
package com.daldarix.mictest

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.Closeable
import java.io.DataInputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

/** Plays the phone: a TCP client on the watch's channel that queues what the watch sends. */
class TestPhone : Closeable {
    private val socket = Socket("localhost", AudioChannelServer.PORT)
    val audio = LinkedBlockingQueue<ByteArray>()
    val status = LinkedBlockingQueue<String>()
    @Volatile var closedByWatch = false

    init {
        // Reads [type:u8][len:u16 BE][payload] until end of stream; read() gives -1 there.
        Thread {
            val input = DataInputStream(socket.getInputStream())
            try {
                while (true) {
                    val type = input.read()
                    if (type < 0) break
                    val payload = ByteArray(input.readUnsignedShort())
                    input.readFully(payload)
                    // Type 'A' (TYPE_AUDIO) keeps its seq prefix in the queued payload; any other
                    // type is queued as status text.
                    if (type == 'A'.code) audio.add(payload) else status.add(String(payload, Charsets.UTF_8))
                }
            } catch (_: Exception) {}
            // Set on any exit, end of stream or failed read, including the test closing its own
            // socket.
            closedByWatch = true
        }.start()
    }

    /**
     * The newline ends the line for the server's readLine().
     */
    fun send(line: String) = socket.getOutputStream().write("$line\n".toByteArray())

    override fun close() = socket.close()
}

/** The watch mic for Robolectric's AudioRecord: a 400 Hz tone at [amplitude], one read every 2 ms. */
class TestMic : ShadowAudioRecord.AudioRecordSource {
    @Volatile var amplitude = 0
    @Volatile var failNext = false
    /** Reads past this many wait until it is raised. */
    @Volatile var limit = Int.MAX_VALUE
    val reads = AtomicInteger()

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        // Holds the caller while the read count is at or past limit; limit = reads + 1 lets
        // exactly one more read through.
        while (reads.get() >= limit) Thread.sleep(5)
        // The failed read returns before the count goes up, so it is not counted.
        if (failNext) { failNext = false; return AudioRecord.ERROR_INVALID_OPERATION }
        val n = reads.incrementAndGet()
        // Phase runs on across reads through n * size + i: at 16000 samples per second a 400 Hz
        // cycle is 40 samples; amplitude 0 gives all zeros.
        for (i in 0 until size) data[offset + i] = (amplitude * sin(2 * PI * 400 * (n * size + i) / 16000)).toInt().toShort()
        Thread.sleep(2)
        return size
    }
}

/**
 * The condition is checked first and then every 10 ms; false only once the deadline has passed
 * with it still unmet.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
    return true
}
