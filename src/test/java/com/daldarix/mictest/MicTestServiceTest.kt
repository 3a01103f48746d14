/*
 * Runs MicTestService under Robolectric with TestMic as its microphone and TestPhone as a client
 * of the channel server, then checks MicStatus, the status and audio messages the phone gets, and
 * each way recording starts and stops. Each test gets a freshly created and started service from
 * @Before and destroys it in @After, so a test that destroys it itself still goes through @After.
 */
package com.daldarix.mictest

import android.content.Intent
import io.github.jaredmdobson.concentus.OpusDecoder
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MicTestServiceTest {

    private val mic = TestMic()
    private lateinit var service: ServiceController<MicTestService>

    @Before
    fun startService() {
        // Installed before the service is built, so any AudioRecord it creates reads from this
        // mic.
        ShadowAudioRecord.setSourceProvider { mic }
        service = Robolectric.buildService(MicTestService::class.java, Intent()).create().startCommand(0, 1)
    }

    @After
    fun destroyService() {
        // A capture thread parked in TestMic's limit wait would sleep forever, so the gate is
        // opened before the service is destroyed.
        mic.limit = Int.MAX_VALUE
        service.destroy()
    }

    /**
     * Delivers the action as a further start command to the already running service.
     */
    private fun action(name: String) = service.withIntent(Intent(name)).startCommand(0, 2)

    @Test
    fun phoneGetsStatusWhileConnectedAndIsDroppedOnDestroy() {
        TestPhone().use { phone ->
            assertTrue(waitFor { MicStatus.phoneConnected })
            val first = phone.status.poll(5, TimeUnit.SECONDS)
            val start = System.currentTimeMillis()
            // Timing from the first status to the next shows statuses come on a period of at least
            // 300 ms, not on every change.
            val second = phone.status.poll(5, TimeUnit.SECONDS)
            assertTrue(System.currentTimeMillis() - start >= 300)
            // With nothing recorded, every field is at its MicStatus start value.
            assertEquals("""{"state":"IDLE","dbfs":-120.0,"rec":false,"frames":0}""", first)
            assertNotNull(second)
        }
        // Closing the phone's socket ends the server's read loop, which drops the phone and clears
        // phoneConnected.
        assertTrue(waitFor { !MicStatus.phoneConnected })

        val phone = TestPhone()
        assertTrue(waitFor { MicStatus.phoneConnected })
        service.destroy()
        assertTrue(waitFor { phone.closedByWatch })
        assertFalse(MicStatus.phoneConnected)
        // Destroy must also end the service thread named MicTestStatus.
        assertTrue(waitFor { Thread.getAllStackTraces().keys.none { it.name == "MicTestStatus" } })
    }

    @Test
    fun startFromPhoneSendsSpeechAsOrderedOpusFramesAfterItsPreroll() {
        TestPhone().use { phone ->
            mic.amplitude = 1  // well under the VAD threshold, but not BLOCKED
            phone.send("START")
            // Forty quiet reads reach no phone: the mic is ALIVE but nothing is sent below the
            // threshold.
            assertTrue(waitFor { mic.reads.get() >= 40 })
            assertTrue(phone.audio.isEmpty())
            assertEquals("ALIVE", MicStatus.state)

            mic.amplitude = 3000
            val decoder = OpusDecoder(MicTestService.SAMPLE_RATE, 1)
            val peaks = (0 until 30).map { i ->
                val frame = phone.audio.poll(5, TimeUnit.SECONDS)
                // The first four bytes are the big-endian seq, which must start at 0 for this
                // session and go up by one per frame.
                assertEquals(i, ByteBuffer.wrap(frame).int)
                val pcm = ShortArray(MicTestService.BUFFER_SAMPLES)
                // Decoding skips the 4 seq bytes; each frame must give back 320 samples.
                assertEquals(320, decoder.decode(frame, 4, frame.size - 4, pcm, 0, pcm.size, false))
                pcm.maxOf { kotlin.math.abs(it.toInt()) }
            }
            // Ten frames of pre-roll: nine quiet ones, then the frame where speech began.
            assertTrue(peaks.take(9).all { it < 500 })
            // Index 9, the onset frame, is left unchecked; the frames after it must be loud.
            assertTrue(peaks.drop(10).all { it > 2000 })
            // Statuses queued before now are dropped, so both polled ones come from the recording.
            phone.status.clear()
            val statuses = (0 until 2).map { phone.status.poll(5, TimeUnit.SECONDS) }
            val frames = statuses.map { Regex("\"frames\":(\\d+)").find(it)!!.groupValues[1].toInt() }
            assertTrue(statuses.all { it.contains("\"rec\":true") })
            // The frames counter must already cover the 30 frames read and still be growing.
            assertTrue(frames[0] >= 30 && frames[1] > frames[0])
        }
    }

    @Test
    fun startAndStopFromPhoneAndIntentActions() {
        mic.amplitude = 1
        action(MicTestService.ACTION_START_REC)
        assertTrue(waitFor { MicStatus.recording && MicStatus.state == "ALIVE" && mic.reads.get() >= 20 })
        action(MicTestService.ACTION_STOP_REC)
        assertFalse(MicStatus.recording)
        assertEquals("IDLE", MicStatus.state)
        val reads = mic.reads.get()
        Thread.sleep(100)
        // No read happens in 100 ms after STOP, so capture really ended.
        assertEquals(reads, mic.reads.get())

        TestPhone().use { phone ->
            // One read of speech: the new session sends that frame alone, none of the last one's pre-roll.
            mic.amplitude = 3000
            // The gate admits exactly one more read, then holds the mic.
            mic.limit = reads + 1
            // An unknown line must be ignored without closing the channel.
            phone.send("HELLO")
            phone.send("START")
            assertTrue(waitFor { MicStatus.recording && mic.reads.get() > reads })
            // Byte 3 is the low byte of seq; 0 means the new session counts from 0 again.
            assertEquals(0, phone.audio.poll(5, TimeUnit.SECONDS)[3].toInt())
            // The mic is held at its limit, so no second frame may come.
            assertNull(phone.audio.poll(300, TimeUnit.MILLISECONDS))
            mic.limit = Int.MAX_VALUE
            phone.send("STOP")
            assertTrue(waitFor { !MicStatus.recording && MicStatus.state == "IDLE" })
        }
    }

    @Test
    fun hundredSilentReadsInARowMeanBlocked() {
        // The mic's amplitude is 0 here, so every read is all zeros.
        mic.limit = 99
        action(MicTestService.ACTION_START_REC)
        assertTrue(waitFor { MicStatus.totalBuffers == 99 })
        assertEquals("ALIVE", MicStatus.state)
        mic.limit = 100
        assertTrue(waitFor { MicStatus.totalBuffers == 100 })
        // The hundredth zero read in a row is what turns ALIVE into BLOCKED.
        assertTrue(waitFor { MicStatus.state == "BLOCKED" })
    }

    @Test
    fun failedReadIsAnErrorAndALaterStartRecordsAgain() {
        // Only the first read fails; failNext resets itself.
        mic.failNext = true
        action(MicTestService.ACTION_START_REC)
        assertTrue(waitFor { MicStatus.state == "ERROR" })
        assertEquals("read() returned ${android.media.AudioRecord.ERROR_INVALID_OPERATION}", MicStatus.error)
        assertFalse(MicStatus.recording)

        mic.amplitude = 3000
        action(MicTestService.ACTION_START_REC)
        assertTrue(waitFor { MicStatus.state == "ALIVE" })
        assertTrue(MicStatus.recording)
        // A new start must clear the earlier error.
        assertNull(MicStatus.error)
    }

    @Test
    fun recordingStopsAfterFifteenSecondsWithNoPhone() {
        action(MicTestService.ACTION_START_REC)
        // Recording must last until about a second before NO_PHONE_STOP_MS, then end within 5 s
        // more.
        assertFalse(waitFor(MicTestService.NO_PHONE_STOP_MS - 1000) { !MicStatus.recording })
        assertTrue(waitFor(5000) { !MicStatus.recording && MicStatus.state == "IDLE" })
    }
}
