/*
 * Shows a square crosshair window over other apps while the service runs in the foreground, sized
 * and placed from CrosshairState.config, which stores the centre as fractions of the screen. A
 * start command with the start action adds the window. Any other command, or onDestroy with the
 * window still shown, removes it through stopWithMessage. Other code reaches the running service
 * through getInstance to refresh, hide or lock it. While unlocked, a drag moves the window and
 * saves the new centre back to CrosshairState.
 */
package com.telvator.lmhynzz.crosshair

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import kotlin.math.roundToInt

/**
 * Foreground service that draws CrosshairState.config in a window over other apps. The instance is
 * published from onCreate to onDestroy; running, locked and message go to CrosshairState.
 */
internal class CrosshairOverlayService : Service() {
    private var overlay: CrosshairView? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * Pointer and window positions captured on ACTION_DOWN; each move offsets the window by the
     * pointer's travel since then.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var startX = 0
    private var startY = 0

    companion object {
        private const val ACTION_START = "crosshair.START"
        private const val CHANNEL_ID = "crosshair_overlay"
        private const val NOTIFICATION_ID = 7820

        /**
         * Volatile so callers on other threads see the instance set in onCreate and cleared in
         * onDestroy.
         */
        @Volatile
        private var instance: CrosshairOverlayService? = null

        fun getInstance(): CrosshairOverlayService? = instance
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must reach the foreground even when it
        // stops at once.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Any other action, or a null intent, stops the service instead; a repeated start with the
        // window already up changes nothing.
        if (intent?.action != ACTION_START) {
            stopWithMessage("准星已关闭")
        } else if (overlay == null) {
            showOverlay()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A destroy that did not come through stopWithMessage still removes the window and reports
        // the stop.
        if (overlay != null) stopWithMessage("准星已关闭")
        instance = null
        super.onDestroy()
    }

    fun refreshOverlay() {
        // Re-reads the config, moves and resizes the window, then redraws for a new shape or
        // colour.
        val view = overlay ?: return
        applyConfig()
        windowManager().updateViewLayout(view, params)
        view.invalidate()
    }

    fun setOverlayHidden(hidden: Boolean) {
        // GONE only hides the drawing; the window stays added with its lock flags.
        overlay?.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Locked lets touches through to the app below; unlocked takes them, so a drag moves it.
     */
    fun applyLockState(locked: Boolean) {
        val view = overlay ?: return
        val layout = params ?: return
        layout.flags = windowFlags(locked)
        windowManager().updateViewLayout(view, layout)
        // Publishes the running state, with a message chosen by the lock.
        CrosshairState.markRunning(this, locked, if (locked) "准星已锁定" else "准星已显示，可拖动调整位置")
    }

    fun stopWithMessage(text: String) {
        // Removal errors are ignored, so stopping always goes on to leave the foreground and stop
        // the service.
        overlay?.let { view -> runCatching { windowManager().removeView(view) } }
        overlay = null
        params = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        CrosshairState.markStopped(this, false, false, text)
    }

    private fun showOverlay() {
        // Permission can be withdrawn while the service is off, so it is checked on every show.
        if (!Settings.canDrawOverlays(this)) {
            stopWithMessage("悬浮窗权限已撤回，准星已关闭")
            return
        }
        val view = CrosshairView(this)
        // Before Android O the overlay type is TYPE_PHONE; O and later need
        // TYPE_APPLICATION_OVERLAY.
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // Zero size here, since applyConfig sets the real one; TOP or START gravity makes x and y
        // offsets from the top-left corner, which applyConfig and drag both assume.
        val layout = WindowManager.LayoutParams(
            0,
            0,
            type,
            windowFlags(CrosshairState.isLocked),
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        // Set before applyConfig, which reads params.
        overlay = view
        params = layout
        applyConfig()
        try {
            windowManager().addView(view, layout)
        } catch (_: Exception) {
            // Cleared first so stopWithMessage does not try to remove a view that was never added.
            overlay = null
            stopWithMessage("准星显示失败，请返回应用重试")
            return
        }
        view.setOnTouchListener { _, event -> drag(event) }
        // Sets the touch flags from the stored lock and publishes the running state.
        applyLockState(CrosshairState.isLocked)
    }

    private fun windowFlags(locked: Boolean): Int {
        // Not focusable, so keys stay with the app below; no limits lets the window reach past the
        // screen edges so its centre can sit near one.
        val base = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        // NOT_TOUCHABLE passes every touch through to the app underneath.
        return if (locked) base or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else base
    }

    /**
     * Size in dp, opacity as the window's alpha, and the centre at x and y as fractions of the
     * screen.
     */
    private fun applyConfig() {
        val layout = params ?: return
        val config = CrosshairState.config
        val metrics = resources.displayMetrics
        // Example: size 48 at density 2.0 gives a 96-pixel side, and x 0.5 on a 1080-pixel width
        // puts the left edge at 540 - 48 = 492.
        val side = (config.size * metrics.density).roundToInt()
        layout.width = side
        layout.height = side
        layout.alpha = config.opacity.toFloat()
        layout.x = (config.x * metrics.widthPixels - side / 2.0).roundToInt()
        layout.y = (config.y * metrics.heightPixels - side / 2.0).roundToInt()
    }

    private fun drag(event: MotionEvent): Boolean {
        val view = overlay ?: return false
        val layout = params ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchX = event.rawX
                touchY = event.rawY
                startX = layout.x
                startY = layout.y
            }
            MotionEvent.ACTION_MOVE -> {
                layout.x = startX + (event.rawX - touchX).roundToInt()
                layout.y = startY + (event.rawY - touchY).roundToInt()
                windowManager().updateViewLayout(view, layout)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val metrics = resources.displayMetrics
                // Back to fractions from the window's centre, clamped to 0..1: x 492 with width 96
                // on 1080 pixels gives (492 + 48) / 1080 = 0.5.
                val x = ((layout.x + layout.width / 2.0) / metrics.widthPixels).coerceIn(0.0, 1.0)
                val y = ((layout.y + layout.height / 2.0) / metrics.heightPixels).coerceIn(0.0, 1.0)
                CrosshairState.saveConfig(this, CrosshairState.config.copy(x = x, y = y))
                // Saved first and then announced, so listeners read the new position.
                CrosshairState.notifyListeners(this)
            }
        }
        // Consuming every event matters most for ACTION_DOWN, since a view that declines it gets
        // none of the moves that follow.
        return true
    }

    private fun windowManager(): WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun buildNotification(): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("准星悬浮窗")
                .build()
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("准星已开启")
            .setContentText("返回应用可调整或关闭准星")
            .setOngoing(true)
            .build()
    }

    /**
     * Draws the configured shape, centred in the view: 0 cross, 1 dot, 2 ring, 3 ring and dot,
     * 4 cross with an open centre.
     */
    private class CrosshairView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

        override fun onDraw(canvas: Canvas) {
            val config = CrosshairState.config
            // The window is square, so one centre serves both axes.
            val centre = width / 2f
            // Example: a 96-pixel view draws 6-pixel lines reaching 42 pixels from the centre,
            // which keeps the round caps and the ring inside the view.
            val stroke = (width / 16f).coerceAtLeast(2f)
            val reach = centre - stroke
            paint.color = config.color
            paint.strokeWidth = stroke
            // Reset on every draw because dot switches the paint to FILL.
            paint.style = Paint.Style.STROKE
            when (config.shape) {
                0 -> cross(canvas, centre, 0f, reach)
                1 -> dot(canvas, centre, stroke * 1.5f)
                2 -> canvas.drawCircle(centre, centre, reach, paint)
                // The ring goes first, since dot leaves the paint filled.
                3 -> {
                    canvas.drawCircle(centre, centre, reach, paint)
                    dot(canvas, centre, stroke)
                }
                else -> cross(canvas, centre, reach / 3f, reach)
            }
        }

        /**
         * Four arms run from gap to reach on each side; a gap of 0 joins them into a solid cross,
         * and the open shape uses a third of reach.
         */
        private fun cross(canvas: Canvas, centre: Float, gap: Float, reach: Float) {
            canvas.drawLine(centre - reach, centre, centre - gap, centre, paint)
            canvas.drawLine(centre + gap, centre, centre + reach, centre, paint)
            canvas.drawLine(centre, centre - reach, centre, centre - gap, paint)
            canvas.drawLine(centre, centre + gap, centre, centre + reach, paint)
        }

        private fun dot(canvas: Canvas, centre: Float, radius: Float) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(centre, centre, radius, paint)
        }
    }
}
