/*
 * Process-wide holder of the crosshair config and run state, shared by the plugin and the overlay
 * service. The config is read once from the crosshair_overlay preferences and written back by
 * saveConfig; the mark methods move state between starting, running and stopped and push a fresh
 * snapshot to each registered listener. snapshot also reads live system values such as overlay
 * permission, notification enablement and maximum opacity, so it reflects changes made outside the
 * app.
 */
package com.telvator.lmhynzz.crosshair

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

internal object CrosshairState {
    /**
     * Replaced only by loadConfig or saveConfig.
     */
    var config = CrosshairConfig()
        private set
    private var loaded = false
    var isRunning = false
        private set
    var isStarting = false
        private set
    var isLocked = false
        private set
    private var message = "尚未显示准星"
    /**
     * A set, so adding the same lambda twice registers it once; insertion order sets delivery
     * order.
     */
    private val listeners = linkedSetOf<(Map<String, Any?>) -> Unit>()

    fun loadConfig(context: Context) {
        // Only the first call reads preferences; after that the in-memory config is kept in sync
        // by saveConfig.
        if (loaded) return
        val preferences = context.getSharedPreferences("crosshair_overlay", Context.MODE_PRIVATE)
        val stored = mapOf(
            "shape" to preferences.getInt("shape", 0),
            "size" to preferences.getFloat("size", 48f).toDouble(),
            "color" to preferences.getInt("color", 0xffffffff.toInt()),
            "opacity" to preferences.getFloat("opacity", 0.8f).toDouble(),
            "x" to preferences.getFloat("x", 0.5f).toDouble(),
            "y" to preferences.getFloat("y", 0.5f).toDouble(),
        )
        // Stored values pass through fromMap, so out-of-range values are clamped and opacity is
        // reclamped to this device's current limit.
        config = CrosshairConfig.fromMap(context, stored)
        loaded = true
    }

    fun addListener(listener: (Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Map<String, Any?>) -> Unit) {
        listeners.remove(listener)
    }

    fun markStarting(context: Context) {
        isStarting = true
        message = "正在显示准星"
        notifyListeners(context)
    }

    fun markRunning(context: Context, locked: Boolean, text: String) {
        isStarting = false
        isRunning = true
        isLocked = locked
        message = text
        notifyListeners(context)
    }

    fun markStopped(context: Context, error: Boolean, locked: Boolean, text: String) {
        isStarting = false
        isRunning = false
        isLocked = locked
        message = text
        notifyListeners(context)
    }

    fun saveConfig(context: Context, value: CrosshairConfig) {
        config = value
        context.getSharedPreferences("crosshair_overlay", Context.MODE_PRIVATE).edit()
            .putInt("shape", value.shape)
            .putFloat("size", value.size.toFloat())
            .putInt("color", value.color)
            .putFloat("opacity", value.opacity.toFloat())
            .putFloat("x", value.x.toFloat())
            .putFloat("y", value.y.toFloat())
            .apply()
    }

    fun notifyListeners(context: Context) {
        val event = snapshot(context)
        // Iterates over a copy so a listener may add or remove listeners during delivery.
        listeners.toList().forEach { it(event) }
    }

    fun snapshot(context: Context): Map<String, Any> {
        // Ensures config is loaded even when snapshot is the first call made.
        loadConfig(context)
        return mapOf(
            "running" to isRunning,
            "starting" to isStarting,
            "locked" to isLocked,
            "message" to message,
            "hasPermission" to Settings.canDrawOverlays(context),
            "notificationsEnabled" to areNotificationsEnabled(context),
            "maxOpacity" to CrosshairConfig.maxObscuringOpacity(context),
            "config" to config.toMap(),
        )
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        val compat = NotificationManagerCompat.from(context)
        // App-wide blocking overrides any channel setting.
        if (!compat.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("crosshair_overlay")
        // A missing channel counts as enabled; a channel at IMPORTANCE_NONE counts as disabled.
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }
}
