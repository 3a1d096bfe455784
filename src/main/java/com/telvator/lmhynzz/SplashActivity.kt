/*
 * Shows a full-screen splash image for at least 1200 ms, then opens MainActivity with the launch
 * extras and finishes. The clock starts in onCreate and the delay is scheduled on first draw, so
 * slow layout counts toward the minimum.
 */
package com.telvator.lmhynzz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.widget.ImageView

import core.IconResources

class SplashActivity : Activity() {
    private var startTime: Long = 0L
    private val handler = Handler(Looper.getMainLooper())

    private val hideRunnable = Runnable {
        navigateToMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startTime = SystemClock.elapsedRealtime()

        val imageView = ImageView(this).apply {
            setImageResource(IconResources.splash)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        setContentView(imageView)
        imageView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed on the first call so the delay is posted once. Returning true lets
                    // the frame draw.
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    // 启动图至少显示 1200 毫秒
                    val elapsedTime = SystemClock.elapsedRealtime() - startTime
                    // Example: a first draw at 300 ms gives a 900 ms delay, and a first draw after
                    // 1200 ms posts with zero delay.
                    val delayMillis = (1200L - elapsedTime).coerceAtLeast(0L)
                    handler.postDelayed(hideRunnable, delayMillis)
                    return true
                }
            }
        )
    }

    private fun navigateToMain() {
        if (isFinishing) {
            return
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            // Copies the extras this splash was launched with onto the MainActivity intent.
            this@SplashActivity.intent?.extras?.let { putExtras(it) }
        }
        startActivity(intent)
        // Passing 0 for both animations makes the switch to MainActivity immediate.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onDestroy() {
        // Removes the pending runnable so a destroyed splash never starts MainActivity.
        handler.removeCallbacks(hideRunnable)
        super.onDestroy()
    }
}
