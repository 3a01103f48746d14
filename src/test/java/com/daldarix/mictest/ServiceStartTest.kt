/*
 * Checks that the manifest sends both a plain intent and ACTION_START_REC to MicTestService, that
 * a start posts the foreground notification on channel "mictest", holds a wake lock and sets
 * MicStatus.running, and that destroy releases the lock and clears running.
 */
package com.daldarix.mictest

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServiceStartTest {

    @Test
    fun startsFromTheManifestAndEndsOnDestroy() {
        val app = RuntimeEnvironment.getApplication()
        // The null action stands for an intent with no action at all.
        for (action in listOf(null, MicTestService.ACTION_START_REC)) {
            val resolved = app.packageManager.resolveService(Intent(action).setPackage(app.packageName), 0)
            assertEquals(MicTestService::class.java.name, resolved?.serviceInfo?.name)
        }

        val service = Robolectric.buildService(MicTestService::class.java, Intent()).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("VoTriX — listening", shadowOf(notification).contentTitle)
        assertEquals("mictest", notification.channelId)
        // The latest wake lock is taken to be the one the service acquired.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertTrue(MicStatus.running)
        // With no Play services here, the WDL worker's first probe fails and it goes on to its sleep.
        assertTrue(waitFor { Thread.getAllStackTraces().keys.any { it.name == "WdlWorker" && it.state == Thread.State.TIMED_WAITING } })

        service.destroy()
        // The same lock object is checked again after destroy.
        assertFalse(wakeLock.isHeld)
        assertFalse(MicStatus.running)
    }
}
