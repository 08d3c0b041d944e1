package com.welvilin.sessionmanager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The most recent lines of runtime output, at most [LIMIT] of them,
 * exposed as newline-joined text through a [StateFlow].
 */
object SessionLog {
    private const val LIMIT = 400
    private val buffer = ArrayDeque<String>()
    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()

    @JvmStatic
    fun append(line: String) {
        // Trailing whitespace and newlines are removed, and blank lines are ignored.
        val clean = line.trimEnd()
        if (clean.isEmpty()) return
        // One lock covers both the buffer change and the publish, so concurrent appends publish
        // text in buffer order.
        synchronized(buffer) {
            buffer.addLast(clean)
            // The 401st line evicts the oldest one.
            while (buffer.size > LIMIT) buffer.removeFirst()
            _text.value = buffer.joinToString("\n")
        }
    }

    @JvmStatic
    fun clear() {
        synchronized(buffer) {
            buffer.clear()
            _text.value = ""
        }
    }
}
