/*
 * Holds the live state as volatile fields that several threads read and write directly, with
 * reset() putting each one back to its start value; MicTestServiceTest expects state values IDLE,
 * ALIVE, BLOCKED and ERROR.
 */
package com.daldarix.mictest

/**
 * Live state shared by [MicTestService], [AudioChannelServer] and [WdlTransport].
 */
object MicStatus {
    @Volatile var running = false
    @Volatile var recording = false
    @Volatile var phoneConnected = false
    @Volatile var startedAt = 0L
    @Volatile var error: String? = null
    @Volatile var state = "IDLE"
    /**
     * -120.0 is the value an idle status reports, as the first status JSON in MicTestServiceTest
     * shows.
     */
    @Volatile var dbfs = -120.0
    @Volatile var maxAbs = 0
    @Volatile var totalBuffers = 0
    @Volatile var zeroBuffers = 0
    @Volatile var consecutiveZeros = 0
    @Volatile var framesSent = 0

    fun reset() {
        running = false
        recording = false
        phoneConnected = false
        startedAt = 0L
        error = null
        state = "IDLE"
        dbfs = -120.0
        maxAbs = 0
        totalBuffers = 0
        zeroBuffers = 0
        consecutiveZeros = 0
        framesSent = 0
    }
}
