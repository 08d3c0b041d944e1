package com.welvilin.sessionmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.chaquo.python.Python
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches the app's launcher activity as the host does. */
fun launchApp(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Context>()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>() as SessionApp

    @Test
    fun startsOnTheMainScreenWithSavedOptions() {
        assertTrue(Python.isStarted())
        assertEquals("Session manager", app.getString(R.string.channel_name))
        app.saveOptions(Options(driver = "Ada Lane"))
        launchApp()
        compose.onNodeWithText("Ada Lane").assertExists()
    }

    @Test
    fun keepsEditsAndStartsNothingWhileOptionsAreInvalid() {
        val scenario = launchApp()
        compose.onNodeWithText("Vehicle").performTextReplacement("Kart 7")
        compose.onNodeWithText("File poll (s)").performTextReplacement("0")
        scenario.recreate()
        compose.onNodeWithText("Kart 7").assertExists()
        compose.onNodeWithText("Start").performScrollTo().performClick()
        compose.onNodeWithText("File poll must be a number of seconds greater than 0.").assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Taps Start and does the host's part: creates and starts the service that the screen asked for. */
    private fun start(): SessionService {
        compose.onNodeWithText("Start").performScrollTo().performClick()
        return Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    @Test
    fun runsTheRuntimeUntilItReturnsOrIsStopped() {
        val folder = Files.createTempDirectory("scan").toFile()
        File(folder, "lap1.ld").writeText("1")
        File(folder, "lap2.ld").writeText("2")
        app.saveOptions(Options(driver = "Ada Lane", scan = folder.path, once = true))
        launchApp().use {
            val notification = shadowOf(start()).lastForegroundNotification
            assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(R.drawable.ic_stat, notification.smallIcon.resId)
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            assertEquals(app.getString(R.string.channel_name), manager.getNotificationChannel(notification.channelId).name)
            compose.waitUntil(20_000) { "lap2.ld" in SessionLog.text.value && !SessionRuntime.running.value }
            val log = SessionLog.text.value
            assertTrue(log, "driver Ada Lane" in log && "lap1.ld" in log)
        }

        app.saveOptions(Options(scan = folder.path, filePoll = "0.2"))
        launchApp().use {
            val service = start()
            compose.waitUntil(20_000) { SessionRuntime.running.value }
            Thread.sleep(1_000)
            compose.onNodeWithText("Stop").performScrollTo().performClick()
            assertNotNull(shadowOf(app).nextStoppedService)
            service.onDestroy()
            compose.waitUntil(20_000) { !SessionRuntime.running.value }
        }
    }
}
