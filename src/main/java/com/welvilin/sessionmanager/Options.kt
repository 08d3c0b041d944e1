/*
 * Holds the session-manager settings, with the numeric fields kept as the text the user typed,
 * checks them with error(), and turns them into a JSON string with toJson(). Keeping numbers as
 * strings lets invalid input be stored and reported instead of lost. toJson relies on error()
 * having returned null first: uploadThreads.toInt() throws on text like "2.5" or "x", and a poll
 * value that isn't positive would be written as null.
 */
package com.welvilin.sessionmanager

import org.json.JSONArray
import org.json.JSONObject

/** User-editable session-manager options. */
data class Options(
    val apiUrl: String = DEFAULT_API_URL,
    val token: String = "",
    val teamId: String = "",
    val driver: String = "",
    val vehicle: String = "",
    val series: String = "",
    val sessionType: String = "",
    val devicePoll: String = "3",
    val filePoll: String = "3",
    val timeout: String = "2",
    val uploadThreads: String = "2",
    val verbose: Int = 0,
    val once: Boolean = false,
    val deleteShort: Boolean = false,
    val scan: String = "",
) {
    /** A message explaining why these options can't be used, or null when they're valid. */
    fun error(): String? = when {
        // Only the first failing check is reported, so a blank address hides any number errors.
        apiUrl.isBlank() -> "Enter the Inman address."
        // toPositive trims and parses as a double, so " 0.5 " passes while "0", "-1" and "abc" all
        // fail.
        devicePoll.toPositive() == null -> "Device poll must be a number of seconds greater than 0."
        filePoll.toPositive() == null -> "File poll must be a number of seconds greater than 0."
        timeout.toPositive() == null -> "Discovery timeout must be a number of seconds greater than 0."
        // A null parse falls through to true, so "abc" is rejected like "0". Untrimmed text such
        // as "2 " also fails here.
        uploadThreads.toIntOrNull()?.let { it < 1 } ?: true -> "Upload threads must be a whole number of at least 1."
        else -> null
    }

    /** These options as a JSON object, with trimmed values and the non-empty scan folders as an array. */
    fun toJson(dataDir: String): String = JSONObject().apply {
        put("data_dir", dataDir)
        put("api_url", apiUrl.trim())
        put("token", token.trim())
        put("team_id", teamId.trim())
        put("driver", driver.trim())
        put("vehicle", vehicle.trim())
        put("series", series.trim())
        put("session_type", sessionType.trim())
        put("device_poll", devicePoll.toPositive())
        put("file_poll", filePoll.toPositive())
        put("timeout", timeout.toPositive())
        put("upload_threads", uploadThreads.toInt())
        // Out-of-range levels are clamped, so 7 becomes 5 and -1 becomes 0.
        put("verbose", verbose.coerceIn(0, 5))
        put("once", once)
        put("delete_short", deleteShort)
        // Splits on newlines, trims, and drops blanks, so "a\n\n b " becomes ["a","b"].
        put("scan", JSONArray(scan.split('\n').map { it.trim() }.filter { it.isNotEmpty() }))
    }.toString()

    companion object {
        const val DEFAULT_API_URL = "https://api.example"
        val sessionTypes = listOf("", "Testing", "Warm up", "Qualifying", "Race")
    }
}
