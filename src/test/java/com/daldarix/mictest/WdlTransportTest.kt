/*
 * Tests WdlTransport against mocked Wearable clients: two fake nodes and a MessageClient whose
 * sendMessage records each message and can be told to fail audio. One test runs the whole service
 * with no phone connected and checks that batches reach both nodes in order; the other drives a
 * WdlTransport directly and checks batch layout, the framesSent count and that a failed send
 * clears healthy.
 */
package com.daldarix.mictest

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** Play services cannot run here: the clients that Wearable hands out are mocks in these tests alone. */
@RunWith(RobolectricTestRunner::class)
class WdlTransportTest {

    private class Message(val node: String, val path: String, val data: ByteArray)

    private val sent = CopyOnWriteArrayList<Message>()
    /**
     * Read inside the sendMessage answer, which may run on the transport's thread, hence volatile.
     */
    @Volatile private var audioFails = false
    private lateinit var wearable: MockedStatic<Wearable>

    @Before
    fun mockPlayServices() {
        val nodes = listOf("node-a", "node-b").map { id -> mock(Node::class.java).also { `when`(it.id).thenReturn(id) } }
        val nodeClient = mock(NodeClient::class.java)
        // Tasks.forResult gives an already completed task, so the node lookup succeeds at once.
        `when`(nodeClient.connectedNodes).thenReturn(Tasks.forResult(nodes))
        val messageClient = mock(MessageClient::class.java)
        `when`(messageClient.sendMessage(anyString(), anyString(), any())).thenAnswer {
            val message = Message(it.getArgument(0), it.getArgument(1), it.getArgument(2))
            sent.add(message)
            // Only audio sends fail while audioFails is set; probes and other paths still succeed
            // with result 1.
            if (audioFails && message.path == WdlTransport.PATH_AUDIO) Tasks.forException(Exception("node gone")) else Tasks.forResult(1)
        }
        // The static mock stays in force until closed in @After; left open, the next test could
        // not register its own.
        wearable = mockStatic(Wearable::class.java)
        wearable.`when`<MessageClient> { Wearable.getMessageClient(any(Context::class.java)) }.thenReturn(messageClient)
        wearable.`when`<NodeClient> { Wearable.getNodeClient(any(Context::class.java)) }.thenReturn(nodeClient)
    }

    @After
    fun closeMocks() = wearable.close()

    /** Splits one audio message into its frames, each (seq, opus). */
    private fun frames(data: ByteArray): List<Pair<Int, List<Byte>>> {
        val buf = ByteBuffer.wrap(data)
        val out = ArrayList<Pair<Int, List<Byte>>>()
        while (buf.hasRemaining()) {
            // Each frame in a batch is [len:u16 BE][seq:u32 BE][opus], len counting the seq: bytes
            // 0,7 give len 7 = 4 + 3 opus bytes.
            val body = ByteArray(buf.short.toInt() and 0xFFFF)
            buf.get(body)
            // Seq is read from the first four bytes of the body; drop(4) leaves the opus bytes.
            out += ByteBuffer.wrap(body).int to body.drop(4)
        }
        return out
    }

    private fun audioTo(node: String) = sent.filter { it.node == node && it.path == WdlTransport.PATH_AUDIO }

    @Test
    fun withNoPhoneTheServiceSendsItsFramesInBatchesToEveryNode() {
        val mic = TestMic().apply { amplitude = 3000 }
        ShadowAudioRecord.setSourceProvider { mic }
        val service = Robolectric.buildService(MicTestService::class.java, Intent()).create().startCommand(0, 1)
        service.withIntent(Intent(MicTestService.ACTION_START_REC)).startCommand(0, 2)
        try {
            // Destroy sits in finally so the service and its threads stop even if the wait fails.
            assertTrue(waitFor { audioTo("node-b").size >= 4 })
        } finally {
            service.destroy()
        }
        val probes = sent.filter { it.path == WdlTransport.PATH_PROBE }
        // Probes go out on PATH_PROBE with an empty payload.
        assertTrue(probes.isNotEmpty() && probes.all { it.data.isEmpty() })
        val batches = audioTo("node-a").map { frames(it.data) }
        assertTrue(batches.all { it.size in 1..WdlTransport.BATCH_FRAMES })
        val seqs = batches.flatten().map { it.first }
        // Seqs must run on by one across batch bounds, from whatever seq the first batch held.
        assertEquals((seqs.first() until seqs.first() + seqs.size).toList(), seqs)
        // node-b got the same batches in the same order; take() trims any it got beyond node-a's
        // count.
        assertEquals(audioTo("node-a").map { it.data.toList() }, audioTo("node-b").take(batches.size).map { it.data.toList() })
    }

    @Test
    fun framesAreBatchedUpToFiveAndAFailedSendClearsHealthy() {
        // Fresh counters, so framesSent counts only the frames enqueued here.
        MicStatus.reset()
        MicStatus.recording = true
        val wdl = WdlTransport(RuntimeEnvironment.getApplication())
        wdl.start()
        try {
            // Frames are enqueued only once the transport reports healthy.
            assertTrue(waitFor { wdl.healthy })
            // len is 3 of the 4 bytes given, so the trailing 0 must not be sent; seq 0x01020300 +
            // n puts a known pattern in each header.
            for (seq in 0 until 12) wdl.enqueue(0x01020300 + seq, byteArrayOf(seq.toByte(), 7, 7, 0), 3)
            assertTrue(waitFor { audioTo("node-a").sumOf { frames(it.data).size } == 12 })
            // Worked bytes: len 0,7; seq 1,2,3,0 for 0x01020300; opus 0,7,7 for frame 0.
            assertArrayEquals(byteArrayOf(0, 7, 1, 2, 3, 0, 0, 7, 7), audioTo("node-a")[0].data.copyOf(9))
            val batches = audioTo("node-a").map { frames(it.data) }
            // Twelve frames at most BATCH_FRAMES to a batch need at least three batches.
            assertTrue(batches.size >= 3 && batches.all { it.size <= WdlTransport.BATCH_FRAMES })
            assertEquals((0 until 12).map { (0x01020300 + it) to listOf(it.toByte(), 7, 7) }, batches.flatten())
            assertEquals(12, MicStatus.framesSent)

            audioFails = true
            for (seq in 0 until 5) wdl.enqueue(seq, byteArrayOf(1), 1)
            // Task listeners run on the main looper by default, so it is idled to deliver the
            // failed audio sends.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(wdl.healthy)
        } finally {
            wdl.stop()
        }
    }
}
