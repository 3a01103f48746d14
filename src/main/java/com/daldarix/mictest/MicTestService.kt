/*
 * Runs a foreground microphone service that captures 16 kHz mono PCM, gates it with a level-based
 * voice detector and sends Opus packets to a phone. onStartCommand sets up the channel server, an
 * optional WdlTransport, a wake lock and a status thread, guarded by MicStatus.running. Recording
 * is then started and stopped by the START/STOP intent actions or by the channel's onStart/onStop
 * callbacks. startRecording spawns the capture thread, which reads, amplifies, measures and
 * VAD-gates each frame before sendFrame encodes it and picks a path. The status thread broadcasts
 * state every 500 ms and stops recording when no path has been reachable for 15 s; threads share
 * state through MicStatus and the volatile recordWanted flag.
 */
package com.daldarix.mictest

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Capture + encode service. Opus is the only audio codec.
 *
 * Frames go to the phone over [AudioChannelServer] when it is connected,
 * otherwise over [WdlTransport] while that path is healthy. If no phone is
 * reachable for [NO_PHONE_STOP_MS] while recording, the mic is stopped.
 */
class MicTestService : Service() {

    companion object {
        const val TAG = "MicTest"
        /**
         * At 16000 Hz, 320 samples is one 20 ms frame, so every frame-count constant below
         * converts at 20 ms per frame.
         */
        const val BUFFER_SAMPLES = 320
        const val SAMPLE_RATE = 16000
        const val BLOCKED_THRESHOLD = 100  // ~2s of zeros at BUFFER_SAMPLES=320 → BLOCKED
        const val VAD_HANGOVER_FRAMES = 80 // ~1.6s hangover (Opus)

        // VAD: dBFS threshold for speech detection
        const val VAD_SPEECH_DBFS = -54.0
        // VAD: frames of pre-roll to keep (~200ms at BUFFER_SAMPLES=320)
        const val VAD_PREROLL_FRAMES = 10

        // Intent actions that start/stop recording.
        const val ACTION_START_REC = "com.daldarix.mictest.START_REC"
        /**
         * START/STOP intents return right after toggling capture and never run the service setup
         * in onStartCommand.
         */
        const val ACTION_STOP_REC = "com.daldarix.mictest.STOP_REC"

        // If the phone is gone for this long while recording, stop the mic to save battery.
        const val NO_PHONE_STOP_MS = 15_000L
    }

    /**
     * Created in onStartCommand and stopped in onDestroy; sendFrame uses it only while
     * MicStatus.phoneConnected is true.
     */
    private var channel: AudioChannelServer? = null
    /**
     * Null when WdlTransport construction or start throws, which leaves the phone channel as the
     * only audio path.
     */
    private var wdl: WdlTransport? = null
    // --- Capture thread (owned by this service) ---
    @Volatile private var recordWanted = false
    /**
     * Exactly one capture thread should run; startRecording's recordWanted check prevents a second
     * one.
     */
    private var captureThread: Thread? = null

    private var statusThread: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    // VAD state
    private var vadSending = false
    private var vadSilenceFrames = 0
    /**
     * Holds copies of up to VAD_PREROLL_FRAMES recent silent frames, so speech onset can be sent
     * once the detector fires.
     */
    private val vadPreroll = ArrayDeque<ShortArray>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_REC -> { startRecording(); return START_STICKY }
            ACTION_STOP_REC -> { stopRecording(); return START_STICKY }
        }
        // A repeated plain start skips setup, so a second channel server, transport or wake lock
        // is never created.
        if (MicStatus.running) return START_STICKY  // already up

        startForegroundWithNotification()

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MicTest:capture").apply {
            // The wake lock times out after 3 h (10,800,000 ms) even if onDestroy never runs.
            acquire(3 * 60 * 60 * 1000L)
        }

        MicStatus.reset()
        MicStatus.running = true
        MicStatus.startedAt = System.currentTimeMillis()

        // Channel up; capture only starts when the channel receives START.
        channel = AudioChannelServer(
            onStart = { startRecording() },
            onStop = { stopRecording() },
        ).also { it.start() }
        // WDL is the fallback audio path when no phone is connected on the channel.
        wdl = try {
            WdlTransport(this).apply { start() }
        } catch (e: Exception) {
            Log.w(TAG, "WDL unavailable: ${e.message}")
            null
        }
        statusThread = Thread({ statusLoop() }, "MicTestStatus").apply { start() }
        Log.i(TAG, "Service started (channel up, awaiting phone START)")
        return START_STICKY
    }

    private fun startRecording() {
        // Repeated START calls are ignored while a session is active.
        if (recordWanted) return
        MicStatus.error = null
        // Each session's VAD starts fresh, so no pre-roll from the last one is sent.
        vadSending = false; vadSilenceFrames = 0; vadPreroll.clear()
        recordWanted = true
        MicStatus.recording = true
        captureThread = Thread({ captureLoop() }, "MicTestCapture").apply { start() }
    }

    private fun stopRecording() {
        recordWanted = false
        MicStatus.recording = false
        // Waits up to 1.5 s for the loop to notice recordWanted is false and release the recorder,
        // then returns whether or not it finished.
        captureThread?.join(1500)
        captureThread = null
        MicStatus.state = "IDLE"
    }

    private fun captureLoop() {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, BUFFER_SAMPLES * 4)
            )
        } catch (e: Exception) { fail("AudioRecord ctor: ${e.message}"); return }

        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            fail("AudioRecord not initialized (state=${rec.state})")
            rec.release(); return
        }

        // Enable noise suppression and automatic gain control when available.
        val sessionId = rec.audioSessionId
        val ns = if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(sessionId) else null
        // The effects are tied to the recorder's session and are released on every exit path once
        // created.
        ns?.enabled = true
        val agc = if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(sessionId)?.also { it.enabled = true } else null

        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            fail("startRecording refused (recordingState=${rec.recordingState})")
            ns?.release(); agc?.release()
            rec.release(); return
        }

        val buffer = ShortArray(BUFFER_SAMPLES)

        var buffersSinceLog = 0
        var sentSeq = 0

        // Opus encoder; recording fails if it can't be created.
        val enc = try {
            OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                setBitrate(24000)
                setComplexity(5)
                setUseDTX(true)
            }
        } catch (e: Exception) { fail("Opus init: ${e.message}"); ns?.release(); agc?.release(); rec.release(); return }
        val opusBuf = ByteArray(1275)


        while (recordWanted) {
            val n = rec.read(buffer, 0, buffer.size)
            // Failure breaks out of the loop instead of returning, so the recorder and effects are
            // still released below.
            if (n <= 0) { fail("read() returned $n"); break }

            // Software gain 4×
            for (i in 0 until n) {
                // Each sample is multiplied by four and clamped to 16 bits; for example, 10000
                // becomes 32767 rather than overflowing.
                buffer[i] = (buffer[i] * 4).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }

            // RMS + peak
            var sumSquares = 0.0
            var maxAbs = 0
            for (i in 0 until n) {
                val s = buffer[i].toInt()
                val a = abs(s)
                if (a > maxAbs) maxAbs = a
                sumSquares += s.toDouble() * s
            }
            val rms = sqrt(sumSquares / n)
            MicStatus.maxAbs = maxAbs
            // RMS below 1 is floored at -120 dBFS to avoid log10(0); RMS 100 gives
            // 20*log10(100/32767) ≈ -50.3 dBFS.
            MicStatus.dbfs = if (rms < 1.0) -120.0 else 20.0 * log10(rms / Short.MAX_VALUE)
            MicStatus.totalBuffers++

            if (maxAbs == 0) {
                MicStatus.zeroBuffers++
                MicStatus.consecutiveZeros++
            } else {
                MicStatus.consecutiveZeros = 0
            }

            // With BLOCKED_THRESHOLD 100, 100 all-zero frames (about 2 s) in a row mark the mic
            // BLOCKED; any non-zero sample resets the run.
            MicStatus.state = if (MicStatus.consecutiveZeros >= BLOCKED_THRESHOLD) "BLOCKED" else "ALIVE"

            // ── Send audio: VAD-gated Opus encode ───────────────────────
            if (n == BUFFER_SAMPLES) {
                // -54 dBFS is an RMS of about 65 after the 4× gain.
                val isSpeech = MicStatus.dbfs > VAD_SPEECH_DBFS

                if (vadSending) {
                    // Currently sending — forward every buffer
                    sendFrame(enc, opusBuf, { sentSeq++ }, buffer)
                    if (!isSpeech) {
                        vadSilenceFrames++
                        if (vadSilenceFrames >= VAD_HANGOVER_FRAMES) {
                            vadSending = false
                            vadPreroll.clear()
                        }
                    } else {
                        vadSilenceFrames = 0
                    }
                } else {
                    // Silent — keep a pre-roll buffer; start sending on speech
                    vadPreroll.addLast(buffer.copyOf(n))
                    // Trimming after adding keeps the newest 10 frames, so a speech frame is
                    // flushed together with up to 9 earlier frames (180 ms).
                    if (vadPreroll.size > VAD_PREROLL_FRAMES) vadPreroll.removeFirst()

                    if (isSpeech) {
                        vadSending = true
                        vadSilenceFrames = 0
                        // Flush pre-roll so speech onset is captured
                        while (vadPreroll.isNotEmpty()) {
                            sendFrame(enc, opusBuf, { sentSeq++ }, vadPreroll.removeFirst())
                        }
                    }
                }
            }

            buffersSinceLog++
            if (buffersSinceLog >= 50) {
                buffersSinceLog = 0
                Log.i(TAG, "state=%s dBFS=%.1f max=%d bufs=%d frames=%d phone=%b"
                    .format(MicStatus.state, MicStatus.dbfs, MicStatus.maxAbs, MicStatus.totalBuffers, MicStatus.framesSent, MicStatus.phoneConnected))
            }
        }

        // stop() may throw; the error is swallowed so the effects and recorder are still released.
        try { rec.stop() } catch (_: Exception) {}
        ns?.release(); agc?.release()
        rec.release()
        Log.i(TAG, "Capture loop ended: bufs=${MicStatus.totalBuffers}")
    }

    /** Encode one PCM frame to Opus and push it (phone channel if connected, else WDL). */
    private fun sendFrame(
        enc: OpusEncoder, opusBuf: ByteArray, nextSeq: () -> Int, pcm: ShortArray
    ) {
        try {
            val len = enc.encode(pcm, 0, BUFFER_SAMPLES, opusBuf, 0, opusBuf.size)
            // Encoder output with no bytes is skipped without consuming a sequence number, so
            // sequence numbers advance only for emitted packets, starting at 0.
            if (len <= 0) return
            val seq = nextSeq()
            // The phone channel takes priority; if neither path is usable, the encoded frame is
            // dropped but its sequence number is still consumed.
            if (MicStatus.phoneConnected) {
                channel?.broadcastOpus(seq, opusBuf, len)
            } else if (wdl?.healthy == true) {
                wdl?.enqueue(seq, opusBuf, len)
            }
        } catch (e: Exception) {
            Log.w(TAG, "opus encode: ${e.message}")
        }
    }

    private fun statusLoop() {
        var lastPeerSeenAt = System.currentTimeMillis()
        while (MicStatus.running) {
            // Locale.US keeps a dot as the decimal separator so the JSON stays valid.
            val json = """{"state":"${MicStatus.state}","dbfs":${"%.1f".format(Locale.US, MicStatus.dbfs)},"rec":${MicStatus.recording},"frames":${MicStatus.framesSent}}"""
            channel?.broadcastStatus(json)

            val connected = MicStatus.phoneConnected || wdl?.healthy == true
            // lastPeerSeenAt starts when the loop starts, so the 15 s countdown measures time
            // since the last reachable tick.
            if (connected) lastPeerSeenAt = System.currentTimeMillis()

            // Auto-shutdown: stop recording if no phone has been reachable for NO_PHONE_STOP_MS.
            if (recordWanted && !connected && System.currentTimeMillis() - lastPeerSeenAt > NO_PHONE_STOP_MS) {
                Log.i(TAG, "No phone for ${NO_PHONE_STOP_MS / 1000}s — auto-stopping mic to save battery")
                stopRecording()
            }
            // An interrupt ends the status loop; otherwise it exits only when MicStatus.running
            // becomes false.
            try { Thread.sleep(500) } catch (_: Exception) { break }
        }
    }

    private fun fail(msg: String) {
        Log.e(TAG, "FAIL: $msg")
        MicStatus.error = msg
        MicStatus.state = "ERROR"
        // Clearing recordWanted ends the capture loop on its next check, and the early-return
        // setup paths release their own resources.
        recordWanted = false
        MicStatus.recording = false
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("mictest", "VoTriX", NotificationManager.IMPORTANCE_LOW)
        )
        val notif = Notification.Builder(this, "mictest")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("VoTriX — listening")
            .setOngoing(true)
            .build()
        // Notification id 1 with the microphone foreground-service type.
        startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    override fun onDestroy() {
        recordWanted = false
        // Clearing running ends the status loop within one 500 ms sleep; that thread is not
        // joined.
        MicStatus.running = false
        MicStatus.recording = false
        captureThread?.join(1500); captureThread = null
        statusThread = null
        channel?.stop(); channel = null
        wdl?.stop(); wdl = null
        // isHeld is checked because the 3 h timeout may already have released the lock.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        Log.i(TAG, "Service destroyed")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
