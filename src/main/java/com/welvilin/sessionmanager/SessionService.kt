package com.welvilin.sessionmanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.chaquo.python.Python
import kotlin.concurrent.thread

/** Runs the session-manager runtime in the foreground until it returns or the service is stopped. */
class SessionService : Service() {
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_stat)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A second start while the runtime runs leaves that run alone.
        if (worker == null) {
            worker = thread(name = "sessionmanager-run") {
                try {
                    module().callAttr("run", loadOptions().toJson(filesDir.path))
                } catch (e: Exception) {
                    SessionLog.append(e.toString())
                }
                SessionRuntime.markStopped()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        module().callAttr("stop")
        super.onDestroy()
    }

    private fun module() = Python.getInstance().getModule("session")

    private companion object {
        const val CHANNEL = "session"
        const val NOTIFICATION_ID = 1
    }
}
