package com.welvilin.sessionmanager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * Signs the app in through the web dashboard.
 *
 * The user enters a server address and taps Connect. That opens the browser
 * to the dashboard; after they sign in there, the server calls back to an
 * inman://connect link carrying a one-time code, which this object trades for
 * the upload token and fills in.
 *
 * The state value, which is stored here and echoed back over the link, proves
 * the callback belongs to the sign-in this phone started.
 */
object TokenLogin {

    private const val PREFS = "sessionmanager"
    private const val KEY_STATE = "login_state"
    private const val KEY_API = "login_api_url"
    // The state of the last sign-in that already completed, so an inman://
    // link opened again afterwards cannot redeem its code for a second time.
    private const val KEY_DONE = "login_done_state"

    private const val GONE = "This sign-in link is no longer valid. Start again from the app."

    /** The outcome of returning from the browser sign-in step. */
    sealed class Result {
        /** Sign-in finished and the upload token has been stored. */
        data class Filled(val token: String, val apiUrl: String) : Result()

        /** Sign-in could not finish; [message] is shown to the user. */
        data class Failed(val message: String) : Result()
    }

    // Replayed so a result emitted before anyone collects it is not lost.
    private val _results = MutableSharedFlow<Result>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val results: SharedFlow<Result> = _results.asSharedFlow()

    /**
     * Starts a sign-in against [apiUrl] by opening the dashboard's connect
     * page in the browser. Nothing happens on failure beyond a result.
     */
    fun start(context: Context, apiUrl: String) {
        val base = normalize(apiUrl)
        if (base == null) {
            emit(Result.Failed("Enter an Inman address that starts with https://"))
            return
        }
        val state = randomState()
        // commit() writes synchronously, so the state and address are on disk before the browser
        // opens and accept can find them on return.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATE, state)
            .putString(KEY_API, base)
            .commit()

        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("$base/connect-session-manager.html?state=$state"),
        )
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            emit(Result.Failed("No browser is available to sign in."))
        }
    }

    /**
     * Handles the inman://connect redirect. Ignores anything that is not this
     * link or a link that was already redeemed.
     */
    fun accept(context: Context, intent: Intent?) {
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        if (!data.scheme.equals("inman", ignoreCase = true)) return
        if (!data.host.equals("connect", ignoreCase = true)) return

        val code = data.getQueryParameter("code").orEmpty()
        val state = data.getQueryParameter("state").orEmpty()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expected = prefs.getString(KEY_STATE, null)
        val doneState = prefs.getString(KEY_DONE, null)

        // A link that was already redeemed stays spent; a repeated delivery
        // of it is ignored silently.
        if (state.isNotEmpty() && state == doneState) {
            return
        }

        // A missing stored state also fails here, since markHandled removed it. The state is
        // recorded as done, so reopening the same link is then ignored silently instead of failing
        // again.
        if (expected.isNullOrEmpty() || state != expected) {
            markHandled(context, state)
            emit(Result.Failed("That sign-in was not started on this phone."))
            return
        }

        val apiUrl = prefs.getString(KEY_API, null)
        val base = normalize(apiUrl)

        // Claim the state before trading the code, so two copies of this
        // very link cannot both trade it.
        markHandled(context, state)

        // This comes after markHandled, so a link with an empty code or a stored address that no
        // longer validates still spends its state.
        if (code.isEmpty() || base == null) {
            emit(Result.Failed(GONE))
            return
        }

        // The claim is blocking network I/O, so it runs off the caller's
        // thread.
        thread(name = "sessionmanager-login") {
            val result = claim(base, code, state)
            if (result is Result.Filled) {
                // The token and address go under "token" and "api_url", apart from the login_*
                // keys that markHandled clears.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", result.token)
                    .putString("api_url", result.apiUrl)
                    .commit()
                if (SessionRuntime.running.value) {
                    SessionLog.append("Signed in. The upload token is filled in.")
                }
            }
            // Emitted even when nothing was filled, so the failure is reported.
            emit(result)
        }
    }

    private fun claim(apiUrl: String, code: String, state: String): Result {
        val url = URL("$apiUrl/api/tokens/device-claim")
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                // Each limit is 20 seconds. A timeout surfaces as an exception and becomes the
                // "Could not reach" result.
                connectTimeout = 20_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            val payload = JSONObject()
                .put("code", code)
                .put("state", state)
                .toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            // errorStream can be null, which leaves the body empty and falls back to GONE below.
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()

            if (status !in 200..299) {
                // A plain-string "detail" from the server's JSON error is shown when present.
                // Otherwise the generic GONE message is used.
                Result.Failed(errorDetail(body).ifBlank { GONE })
            } else {
                val token = try {
                    JSONObject(body).optString("token")
                } catch (e: Exception) {
                    ""
                }
                // Only a token with the "inm_" prefix is stored. A missing token field becomes ""
                // through optString or the catch, and so fails here.
                if (token.startsWith("inm_")) {
                    Result.Filled(token, apiUrl)
                } else {
                    Result.Failed("Sign-in did not return an upload token. Start again from the app.")
                }
            }
        } catch (e: Exception) {
            Result.Failed("Could not reach Inman. Check the address and try again.")
        } finally {
            // This runs on every path, including a failed write or read.
            conn.disconnect()
        }
    }

    /** Records [state] as handled and clears the in-flight marker. */
    private fun markHandled(context: Context, state: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_DONE, state)
            .remove(KEY_STATE)
            .remove(KEY_API)
            .commit()
    }

    private fun emit(result: Result) {
        // With replay 1 and DROP_OLDEST, tryEmit does not fail for lack of room. Each result
        // replaces the one kept for late collectors.
        _results.tryEmit(result)
    }

    private fun errorDetail(body: String): String =
        try {
            (JSONObject(body).opt("detail") as? String)?.trim().orEmpty()
        } catch (e: Exception) {
            ""
        }

    /** Trims and validates the entered address; returns null if unusable. */
    private fun normalize(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty().trimEnd('/')
        if (!trimmed.contains("://")) return null
        if (!trimmed.startsWith("https://")) return null
        if (trimmed.substringAfter("://").isBlank()) return null
        return trimmed
    }

    /** A URL-safe random value binding the sign-in to this phone. */
    private fun randomState(): String {
        // 24 bytes encode to exactly 32 URL-safe characters, with no padding or line breaks to
        // escape in the query string.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }
}
