package com.daldarix.mictest

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable

/**
 * Audio transport over the Wearable Data Layer.
 *
 * Batches up to [BATCH_FRAMES] Opus frames into one MessageClient message and
 * sends it to every connected node. A periodic probe message to the nodes
 * sets [healthy]; a failed send clears it.
 *
 * Path: "/votrix/audio"
 * Probe: "/votrix/probe" (empty payload)
 *
 * Each frame in a message: [len:u16 BE = opus length + 4][seq:u32 BE][opus];
 * a message is the concatenation of the batched frames.
 */
class WdlTransport(context: Context) {

    companion object {
        const val PATH_PROBE = "/votrix/probe"
        const val PATH_AUDIO = "/votrix/audio"
        const val PROBE_MS = 2_000L
        const val PROBE_IDLE_MS = 12_000L
        /**
         * Applied only while recording. With 2 s probes, this allows about two missed probe
         * cycles.
         */
        const val HEALTH_TIMEOUT_MS = 5_000L
        const val BATCH_FRAMES = 5
        /**
         * Five 20 ms frames fill in 100 ms, so the timer flush and a full batch come at about the
         * same rate.
         */
        const val FLUSH_MS = 100L  // flush at least every 100ms, even if batch not full
        const val TAG = "MicTest"
    }

    private val messageClient = Wearable.getMessageClient(context)
    private val nodeClient = Wearable.getNodeClient(context)

    @Volatile private var running = false
    private var worker: Thread? = null

    @Volatile var healthy = false
        private set
    private var lastOkMs = 0L

    // Cached node list (refreshed on every probe cycle)
    @Volatile private var nodes: List<Node> = emptyList()

    // Batch buffer (guarded by synchronized(batch))
    private val batch = ArrayList<ByteArray>()

    fun start() {
        if (running) return
        running = true
        worker = Thread({ loop() }, "WdlWorker").apply { start() }
    }

    /**
     * The worker is not joined. It exits after its current sleep.
     */
    fun stop() { running = false; worker = null; healthy = false; synchronized(batch) { batch.clear() } }

    fun enqueue(seq: Int, opus: ByteArray, opusLen: Int) {
        // Pack one frame: [u16 len BE (opusLen + 4)][seq BE 4][opus...]
        val payload = ByteArray(opusLen + 6)
        payload[0] = ((opusLen + 4) ushr 8 and 0xFF).toByte()
        payload[1] = ((opusLen + 4) and 0xFF).toByte()
        payload[2] = ((seq ushr 24) and 0xFF).toByte()
        payload[3] = ((seq ushr 16) and 0xFF).toByte()
        payload[4] = ((seq ushr 8) and 0xFF).toByte()
        payload[5] = (seq and 0xFF).toByte()
        // Copied so the caller can reuse its opus buffer for the next frame.
        System.arraycopy(opus, 0, payload, 6, opusLen)

        // Counts frames queued, not delivered. A flush with no nodes discards them.
        MicStatus.framesSent++
        synchronized(batch) {
            batch.add(payload)
            // A full batch is flushed on the caller's thread, and sendMessage is not awaited
            // there.
            if (batch.size >= BATCH_FRAMES) flushLocked()
        }
    }

    private fun loop() {
        // Starts at zero so the first pass probes at once.
        var probeRemaining = 0L
        while (running) {
            try {
                if (probeRemaining <= 0) {
                    refreshNodes()
                    probe()
                    probeRemaining = if (MicStatus.recording) PROBE_MS else PROBE_IDLE_MS
                }
                synchronized(batch) { if (batch.isNotEmpty()) flushLocked() }

                // Health check
                if (System.currentTimeMillis() - lastOkMs > HEALTH_TIMEOUT_MS && MicStatus.recording) {
                    healthy = false
                }
                Thread.sleep(FLUSH_MS)
                // Time blocked in Tasks.await is not subtracted, so the real probe interval is
                // longer than PROBE_MS.
                probeRemaining -= FLUSH_MS
            } catch (e: Exception) { if (running) Log.w(TAG, "wdl loop: ${e.message}") }
        }
    }

    private fun flushLocked() {
        if (batch.isEmpty()) return
        val nodeList = nodes
        if (nodeList.isEmpty()) { batch.clear(); return }
        // Concat all batches into one message
        val total = batch.sumOf { it.size }
        val payload = ByteArray(total)
        var off = 0
        for (b in batch) { System.arraycopy(b, 0, payload, off, b.size); off += b.size }
        batch.clear()
        for (n in nodeList) {
            messageClient.sendMessage(n.id, PATH_AUDIO, payload)
                .addOnFailureListener { healthy = false }
        }
    }

    private fun refreshNodes() {
        // After a failure, the empty node list makes flushes discard frames until the next
        // refresh.
        try { nodes = Tasks.await(nodeClient.connectedNodes) } catch (_: Exception) { nodes = emptyList(); healthy = false }
    }

    private fun probe() {
        val nodeList = nodes
        if (nodeList.isEmpty()) { healthy = false; return }
        var ok = false
        for (n in nodeList) {
            // One node answering is enough to count as healthy.
            try { Tasks.await(messageClient.sendMessage(n.id, PATH_PROBE, ByteArray(0))); ok = true; break }
            catch (_: Exception) {}
        }
        healthy = ok
        if (ok) lastOkMs = System.currentTimeMillis()
    }
}
