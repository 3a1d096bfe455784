/*
 * Bridges the Flutter method and event channels to the crosshair overlay. Method calls are
 * dispatched to handlers that check permissions, update CrosshairState and start, stop or adjust
 * CrosshairOverlayService, while the event stream forwards each state snapshot. The host activity
 * must forward onResume, onPause, onRequestPermissionsResult and onActivityResult, because overlay
 * and notification permission requests keep their MethodChannel.Result pending until the activity
 * returns. Only one permission request may be pending at a time, and close() fails any pending
 * result and detaches both channels.
 */
package com.telvator.lmhynzz.crosshair

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class CrosshairPlugin(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : AutoCloseable {
    private val methodChannel = MethodChannel(messenger, "com.telvator.lmhynzz/crosshair")
    private val eventChannel = EventChannel(messenger, "com.telvator.lmhynzz/crosshair/events")
    /**
     * Wraps the Flutter sink in a lambda so the same instance can be added to and removed from
     * CrosshairState's listener set.
     */
    private var eventSink: ((Map<String, Any?>) -> Unit)? = null
    private var pendingOverlayResult: MethodChannel.Result? = null
    /**
     * Set once the overlay settings screen returns; the pending result is resolved only when the
     * activity is also resumed, whichever of the two happens last.
     */
    private var awaitingOverlayReturn = false
    private var pendingNotificationResult: MethodChannel.Result? = null
    /**
     * Start and permission requests are refused unless this is true.
     */
    private var resumed = false
    /**
     * True while the notification prompt or notification settings screen is open; a running
     * overlay is hidden for that time.
     */
    private var notificationPrompting = false

    init {
        // Config must be loaded before the first snapshot is sent.
        CrosshairState.loadConfig(activity)
        methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                // A repeated listen removes the earlier lambda first, so events are not delivered
                // twice.
                eventSink?.let(CrosshairState::removeListener)
                eventSink = { event -> sink.success(event) }
                eventSink?.let(CrosshairState::addListener)
                // A new listener gets the current state at once instead of waiting for the next
                // change.
                sink.success(CrosshairState.snapshot(activity))
            }

            override fun onCancel(arguments: Any?) {
                eventSink?.let(CrosshairState::removeListener)
                eventSink = null
            }
        })
    }

    fun onResume() {
        resumed = true
        // Overlay permission may have been revoked in system settings while the app was away.
        stopIfOverlayRevoked()
        // Coming back from notification settings ends the prompting state; a runtime permission
        // dialog is instead ended in onRequestPermissionsResult.
        if (notificationPrompting && pendingNotificationResult == null) {
            setNotificationPrompting(false)
        }
        // Completes the overlay request when onActivityResult arrived before the activity resumed.
        if (awaitingOverlayReturn) resolveOverlayPermission()
        CrosshairState.notifyListeners(activity)
    }

    fun onPause() {
        resumed = false
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Only the code used by requestNotificationPermission is handled; false lets the caller
        // pass the result elsewhere.
        if (requestCode != 7822) return false
        // An empty grantResults array counts as a denial.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        getPrefs().edit()
            .putBoolean("notification_asked", true)
            .putInt("notification_denials", if (granted) 0 else getPrefs().getInt("notification_denials", 0) + 1)
            .apply()
        pendingNotificationResult?.success(notificationStatus())
        pendingNotificationResult = null
        setNotificationPrompting(false)
        CrosshairState.notifyListeners(activity)
        return true
    }

    fun onActivityResult(requestCode: Int): Boolean {
        if (requestCode != 7821) return false
        // The result may arrive before onResume, in which case the flag defers resolution until
        // onResume runs.
        awaitingOverlayReturn = true
        if (resumed) resolveOverlayPermission()
        return true
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            dispatch(call, result)
        } catch (error: Exception) {
            // Refused actions throw IllegalStateException, so every refusal reaches Dart as a
            // crosshair_failed error with its message, or a generic one if the exception has none.
            result.error("crosshair_failed", error.message ?: "准星操作未完成", null)
        }
    }

    private fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "status" -> getStatus(result)
            "requestOverlay" -> requestOverlayPermission(result)
            "notificationPermission" -> getNotificationPermission(result)
            "notificationSettings" -> openNotificationSettings(result)
            "requestNotification" -> requestNotificationPermission(result)
            "configure" -> configure(call, result)
            "start" -> startCrosshair(result)
            "stop" -> stopCrosshair(result)
            "setLocked" -> setLocked(call, result)
            else -> result.notImplemented()
        }
    }

    private fun getStatus(result: MethodChannel.Result) {
        stopIfOverlayRevoked()
        result.success(CrosshairState.snapshot(activity))
    }

    private fun getNotificationPermission(result: MethodChannel.Result) {
        result.success(notificationStatus())
    }

    private fun openNotificationSettings(result: MethodChannel.Result) {
        val preferred = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        }
        // Prompting is set before launching so the overlay is hidden while settings are shown;
        // onResume clears it.
        setNotificationPrompting(true)
        // General settings are the last resort when the app-specific screen cannot be opened.
        val fallback = listOf(preferred, Intent(Settings.ACTION_SETTINGS))
        if (!tryStartActivities(fallback)) {
            setNotificationPrompting(false)
            throw IllegalStateException("无法打开通知设置，请在系统设置中管理通知")
        }
        result.success(true)
    }

    private fun configure(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val incoming = call.arguments as? Map<String, Any?> ?: emptyMap()
        // Incoming keys override the current config's map, so a call may send only the fields it
        // changes; fromMap then clamps the merged values. For example {"size": 200} keeps every
        // other field and stores size 96.
        val merged = CrosshairState.config.toMap().toMutableMap<String, Any?>().apply { putAll(incoming) }
        val nextConfig = CrosshairConfig.fromMap(activity, merged)
        CrosshairState.saveConfig(activity, nextConfig)
        // A running overlay redraws with the new config; without one, the saved config is used at
        // the next start.
        CrosshairOverlayService.getInstance()?.refreshOverlay()
        result.success(CrosshairState.snapshot(activity))
    }

    private fun startCrosshair(result: MethodChannel.Result) {
        if (!resumed || activity.isFinishing || activity.isDestroyed) {
            throw IllegalStateException("请在应用前台开启准星")
        }
        if (pendingOverlayResult != null || pendingNotificationResult != null) {
            throw IllegalStateException("请先完成当前授权")
        }
        // Reads the consent flag written through Flutter's shared_preferences plugin, which uses
        // this file name and the flutter. key prefix.
        val preferences = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("flutter.privacy_consent_agreed", false)) {
            throw IllegalStateException("请先同意隐私政策")
        }
        if (!Settings.canDrawOverlays(activity)) throw IllegalStateException("请先开启悬浮窗权限")
        if (CrosshairState.isStarting || CrosshairState.isRunning) {
            throw IllegalStateException("准星已经开启或正在准备")
        }
        // A live instance while state is neither starting nor running means a previous service has
        // not finished stopping.
        if (CrosshairOverlayService.getInstance() != null) {
            throw IllegalStateException("准星正在关闭，请稍后重新开启")
        }
        // Marking starting before the service call makes a second start fail the check above; if
        // the call throws, state is rolled back to stopped.
        CrosshairState.markStarting(activity)
        try {
            ContextCompat.startForegroundService(
                activity,
                Intent(activity, CrosshairOverlayService::class.java).setAction("crosshair.START"),
            )
            result.success(CrosshairState.snapshot(activity))
        } catch (error: Exception) {
            CrosshairState.markStopped(activity, false, false, "系统未允许启动准星，请返回应用重试")
            throw error
        }
    }

    private fun stopCrosshair(result: MethodChannel.Result) {
        // If this chain yields null, for example when no service instance exists, the service is
        // stopped by intent and state is reset here.
        CrosshairOverlayService.getInstance()?.stopWithMessage("准星已关闭")
            ?: run {
                activity.stopService(Intent(activity, CrosshairOverlayService::class.java))
                CrosshairState.markStopped(activity, false, false, "准星已关闭")
            }
        result.success(CrosshairState.snapshot(activity))
    }

    private fun setLocked(call: MethodCall, result: MethodChannel.Result) {
        // Any value other than Boolean true unlocks; with no service running nothing changes and
        // the snapshot is still returned.
        CrosshairOverlayService.getInstance()?.applyLockState(call.argument<Any?>("locked") == true)
        result.success(CrosshairState.snapshot(activity))
    }

    private fun requestOverlayPermission(result: MethodChannel.Result) {
        if (!resumed) throw IllegalStateException("请返回应用后操作")
        if (pendingOverlayResult != null || pendingNotificationResult != null) {
            throw IllegalStateException("另一个授权请求正在处理")
        }
        // An existing grant resolves at once without opening settings.
        if (Settings.canDrawOverlays(activity)) {
            result.success(true)
            return
        }
        pendingOverlayResult = result
        // Cleared so a stale return flag from an earlier request cannot resolve this one early.
        awaitingOverlayReturn = false
        // Tried in order: the app's overlay screen, the general overlay list, then app details.
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")),
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")),
        )
        if (!tryStartActivities(intents, requestCode = 7821)) {
            pendingOverlayResult = null
            result.error("overlay_settings_unavailable", "系统未提供可用入口，请在系统设置中查找本应用的悬浮窗权限", null)
        }
    }

    private fun requestNotificationPermission(result: MethodChannel.Result) {
        if (!resumed || pendingNotificationResult != null || pendingOverlayResult != null) {
            throw IllegalStateException("请先完成当前授权并返回应用")
        }
        val current = notificationStatus()
        // Below Android 13 there is no runtime permission, so the current status is returned
        // without prompting; the same happens when already granted or when canAsk is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || current["granted"] == true ||
            current["canAsk"] != true
        ) {
            result.success(current)
            return
        }
        // The result stays pending until onRequestPermissionsResult receives code 7822.
        pendingNotificationResult = result
        setNotificationPrompting(true)
        try {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                7822,
            )
        } catch (error: Exception) {
            // Rolls back pending state so a failed launch does not block later requests.
            pendingNotificationResult = null
            setNotificationPrompting(false)
            throw error
        }
    }

    private fun notificationStatus(): Map<String, Any> {
        // Before Android 13 notifications need no runtime permission and count as granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        val asked = getPrefs().getBoolean("notification_asked", false)
        val denials = getPrefs().getInt("notification_denials", 0)
        // A grant made outside the prompt, such as in system settings, also resets the denial
        // count.
        if (granted && denials != 0) {
            getPrefs().edit().putInt("notification_denials", 0).apply()
        }
        // Stop asking after two denials or once the system no longer shows the prompt.
        val canAsk = !(
            granted ||
                denials >= 2 ||
                (asked && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS,
                ))
        )
        return mapOf("granted" to granted, "canAsk" to canAsk)
    }

    private fun tryStartActivities(intents: List<Intent>, requestCode: Int? = null): Boolean {
        // Returns true at the first intent that launches; an exception from one intent moves on to
        // the next.
        intents.forEach { intent ->
            try {
                if (requestCode == null) {
                    activity.startActivity(intent)
                } else {
                    activity.startActivityForResult(intent, requestCode)
                }
                return true
            } catch (_: Exception) {
                // Try the next platform-provided settings entry.
            }
        }
        return false
    }

    private fun setNotificationPrompting(value: Boolean) {
        notificationPrompting = value
        // Hides or shows a running overlay to match the prompting state.
        CrosshairOverlayService.getInstance()?.setOverlayHidden(value)
    }

    private fun stopIfOverlayRevoked() {
        // Runs from both onResume and getStatus, so a revoked permission stops the overlay when
        // either runs.
        if (!Settings.canDrawOverlays(activity)) {
            CrosshairOverlayService.getInstance()?.stopWithMessage("悬浮窗权限已撤回，准星已关闭")
        }
    }

    private fun resolveOverlayPermission() {
        val allowed = Settings.canDrawOverlays(activity)
        // Reports the live grant state, not the settings screen's result code.
        pendingOverlayResult?.success(allowed)
        pendingOverlayResult = null
        awaitingOverlayReturn = false
        CrosshairState.notifyListeners(activity)
    }

    private fun getPrefs(): SharedPreferences = activity.getSharedPreferences(
        "crosshair_overlay",
        Context.MODE_PRIVATE,
    )

    /**
     * If a notification prompt is open the overlay is still hidden and onResume will not run on
     * this instance to restore it, so the service is stopped instead.
     */
    override fun close() {
        if (notificationPrompting) {
            CrosshairOverlayService.getInstance()?.stopWithMessage("授权流程已中断，准星已关闭")
        }
        eventSink?.let(CrosshairState::removeListener)
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Failing pending results lets the Dart caller's future complete instead of waiting
        // forever.
        pendingOverlayResult?.error("crosshair_interrupted", "授权流程已中断，请重新操作", null)
        pendingNotificationResult?.error("crosshair_interrupted", "通知授权已中断，请重新操作", null)
        pendingOverlayResult = null
        pendingNotificationResult = null
    }
}
