package com.welvilin.sessionmanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import inman.InmanServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = InmanServer().start()
    private val address = "https://127.0.0.1:${server.port}"

    @After
    fun stopServer() = server.stop()

    @Test
    fun fillsTheTokenFromTheDashboard() {
        val scenario = launchApp()
        val link = connect()
        deliver(scenario, link)
        waitForText("inm_", substring = true)
        val token = app.loadOptions().token
        compose.onNodeWithText(token).assertExists()
        compose.onNodeWithText(address).assertExists()

        deliver(scenario, link)
        compose.waitForIdle()
        assertEquals(token, app.loadOptions().token)
        compose.onNodeWithText("That sign-in was not started on this phone.").assertDoesNotExist()
    }

    @Test
    fun showsWhySignInFailed() {
        val scenario = launchApp()
        compose.onNodeWithText("Inman address").performTextReplacement("http://inman.example")
        compose.onNodeWithText("Connect").performClick()
        waitForText("Enter an Inman address that starts with https://")

        deliver(scenario, "inman://connect?code=abc&state=elsewhere")
        waitForText("That sign-in was not started on this phone.")

        val state = Uri.parse(connect()).getQueryParameter("state")
        deliver(scenario, "inman://connect?code=unissued&state=$state")
        waitForText("This sign-in code is unknown or already used.")
    }

    /** Taps Connect and does the browser's part: opens the page and returns where it redirects. */
    private fun connect(): String {
        compose.onNodeWithText("Inman address").performTextReplacement(address)
        compose.onNodeWithText("Connect").performClick()
        val page = shadowOf(app as SessionApp).nextStartedActivity.dataString
        val conn = URL(page).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return conn.getHeaderField("Location").also { conn.disconnect() }
    }

    private fun deliver(scenario: ActivityScenario<MainActivity>, link: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
