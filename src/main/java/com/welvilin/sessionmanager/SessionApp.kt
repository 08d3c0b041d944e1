/*
 * Starts the embedded Python runtime when the app process is created, skipping the start if it is
 * already running.
 */
package com.welvilin.sessionmanager

import android.app.Application

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

/** Starts the Python runtime once per process. */
class SessionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
    }
}
