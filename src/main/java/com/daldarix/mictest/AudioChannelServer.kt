package com.daldarix.mictest

import android.util.Log
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The watch's TCP server for phones, on [PORT] on all interfaces.
 *
 * Phone to watch: UTF-8 text lines. "START" calls onStart, "STOP" calls onStop, others are ignored.
 * Watch to phone: [type:u8][len:u16 BE][payload]. Type [TYPE_AUDIO] carries [seq:u32 BE][opus]
 * (len = opus length + 4, as in a [WdlTransport] frame); type [TYPE_STATUS] the status JSON.
 */
class AudioChannelServer(
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
) {

    companion object {
        const val PORT = 7531
        const val TYPE_AUDIO = 0x41   // 'A'
        const val TYPE_STATUS = 0x53  // 'S'
        const val TAG = "MicTest"
    }

    @Volatile private var running = false
    @Volatile private var server: ServerSocket? = null
    private val phones = CopyOnWriteArrayList<Socket>()

    fun start() {
        if (running) return
        running = true
        server = ServerSocket(PORT)
        Thread({ acceptLoop() }, "ChannelAccept").apply { start() }
    }

    fun stop() {
        running = false
        try { server?.close() } catch (_: Exception) {}
        server = null
        // drop() clears MicStatus.phoneConnected as the last phone goes.
        for (p in phones) drop(p)
    }

    fun broadcastOpus(seq: Int, buf: ByteArray, len: Int) {
        MicStatus.framesSent++
        broadcast(TYPE_AUDIO, ByteBuffer.allocate(len + 4).putInt(seq).put(buf, 0, len).array())
    }

    fun broadcastStatus(json: String) = broadcast(TYPE_STATUS, json.toByteArray(Charsets.UTF_8))

    private fun broadcast(type: Int, payload: ByteArray) {
        val msg = ByteBuffer.allocate(payload.size + 3).put(type.toByte()).putShort(payload.size.toShort()).put(payload).array()
        for (p in phones) {
            // One write per message, under the socket's lock, so capture and status never interleave.
            try { synchronized(p) { p.getOutputStream().write(msg) } } catch (_: Exception) { drop(p) }
        }
    }

    private fun acceptLoop() {
        val ss = server ?: return
        while (running) {
            val phone = try { ss.accept() } catch (e: Exception) {
                if (running) Log.w(TAG, "channel accept: ${e.message}")
                break
            }
            phones.add(phone)
            MicStatus.phoneConnected = true
            Log.i(TAG, "Phone connected: ${phone.remoteSocketAddress}")
            Thread({ readLoop(phone) }, "ChannelPhone").apply { start() }
        }
    }

    private fun readLoop(phone: Socket) {
        try {
            val reader = phone.getInputStream().bufferedReader(Charsets.UTF_8)
            while (running) {
                when (reader.readLine()?.trim() ?: break) {
                    "START" -> onStart()
                    "STOP" -> onStop()
                }
            }
        } catch (_: Exception) {}
        drop(phone)
    }

    private fun drop(phone: Socket) {
        try { phone.close() } catch (_: Exception) {}
        if (phones.remove(phone)) Log.i(TAG, "Phone left")
        MicStatus.phoneConnected = phones.isNotEmpty()
    }
}
