/*
 * Keeps one pending callback in a static field. start stores it and starts the service,
 * onStartCommand enters the foreground and then runs and clears it, and stop clears it before
 * stopping the service. A recording torn down early therefore never begins.
 */
package com.telvator.lmhynzz.capture

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service of type mediaProjection, which Android 10 and later require before they hand
 * out a MediaProjection. It runs while a recording does; start's callback runs once it is in the
 * foreground.
 */
internal class ScreenCaptureService : Service() {
    companion object {
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 7830

        /**
         * Static, so a new start replaces any callback that has not run yet.
         */
        private var onForeground: (() -> Unit)? = null

        fun start(context: Context, then: () -> Unit) {
            onForeground = then
            ContextCompat.startForegroundService(context, Intent(context, ScreenCaptureService::class.java))
        }

        fun stop(context: Context) {
            onForeground = null
            context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("录屏")
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("正在录屏")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // Taken and cleared before it runs, so a repeated start command never runs it twice.
        val then = onForeground
        onForeground = null
        then?.invoke()
        // Not recreated after the process dies, since the callback would be gone by then.
        return START_NOT_STICKY
    }
}
