/*
 * Saves Options to a private SharedPreferences file and reads them back, and defines the
 * positive-number parser that Options uses for its checks. Saving trims every string and clamps
 * verbose, so a round trip returns those cleaned values. Numeric fields are stored as text, so
 * invalid input survives a save and is caught later by error().
 */
package com.welvilin.sessionmanager

import android.content.Context
import androidx.core.content.edit

/**
 * Returns null for anything that isn't a number above zero. For example, " 2.5 " gives 2.5, while
 * "0" gives null.
 */
internal fun String.toPositive(): Double? = trim().toDoubleOrNull()?.takeUnless { it <= 0.0 }

fun Context.loadOptions(): Options {
    val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The defaults and ?: fallbacks match the Options constructor defaults, so a fresh install
    // loads the same values.
    return Options(
        apiUrl = prefs.getString("api_url", Options.DEFAULT_API_URL) ?: Options.DEFAULT_API_URL,
        token = prefs.getString("token", "") ?: "",
        teamId = prefs.getString("team_id", "") ?: "",
        driver = prefs.getString("driver", "") ?: "",
        vehicle = prefs.getString("vehicle", "") ?: "",
        series = prefs.getString("series", "") ?: "",
        sessionType = prefs.getString("session_type", "") ?: "",
        devicePoll = prefs.getString("device_poll", "3") ?: "3",
        filePoll = prefs.getString("file_poll", "3") ?: "3",
        timeout = prefs.getString("timeout", "2") ?: "2",
        uploadThreads = prefs.getString("upload_threads", "2") ?: "2",
        verbose = prefs.getInt("verbose", 0),
        once = prefs.getBoolean("once", false),
        deleteShort = prefs.getBoolean("delete_short", false),
        scan = prefs.getString("scan", "") ?: "",
    )
}

fun Context.saveOptions(options: Options) {
    // The core-ktx edit block applies its changes asynchronously by default.
    getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
        putString("api_url", options.apiUrl.trim())
        putString("token", options.token.trim())
        putString("team_id", options.teamId.trim())
        putString("driver", options.driver.trim())
        putString("vehicle", options.vehicle.trim())
        putString("series", options.series.trim())
        putString("session_type", options.sessionType.trim())
        putString("device_poll", options.devicePoll.trim())
        putString("file_poll", options.filePoll.trim())
        putString("timeout", options.timeout.trim())
        putString("upload_threads", options.uploadThreads.trim())
        // Clamped the same way as in toJson.
        putInt("verbose", options.verbose.coerceIn(0, 5))
        putBoolean("once", options.once)
        putBoolean("delete_short", options.deleteShort)
        putString("scan", options.scan.trim())
    }
}

/**
 * Shared by load and save. Renaming it would leave previously saved options unread.
 */
private const val PREFS = "sessionmanager"
