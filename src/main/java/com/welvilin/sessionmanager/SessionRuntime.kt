package com.welvilin.sessionmanager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the session runtime is running, for the UI to observe. */
object SessionRuntime {
    /**
     * Starts false; StateFlow emits only on change, so repeated marks don't notify again.
     */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    @JvmStatic fun markRunning() { _running.value = true }

    fun markStopped() { _running.value = false }
}
