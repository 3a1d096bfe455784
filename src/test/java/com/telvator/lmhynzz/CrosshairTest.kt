/*
 * Drives MainActivity's crosshair method channel and event channel under Robolectric, acting as
 * Dart through the messenger that the activity's engine holds, and checks the replies, the saved
 * preferences and the overlay window. startCrosshair stores consent, grants overlay permission and
 * calls start, then builds CrosshairOverlayService from the intent the activity started, because
 * Robolectric only records started services and never runs them. The service field is the state
 * the helpers share: overlays reads the service's window manager through it, and the After method
 * destroys it and stops the crosshair after each test.
 */
package com.telvator.lmhynzz

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.telvator.lmhynzz.crosshair.CrosshairOverlayService
import com.telvator.lmhynzz.crosshair.CrosshairState
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CrosshairTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup runs the activity through create and resume, so onCreate has already made the engine
     * that call and the event messenger use.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Stays null until startCrosshair runs; a test that destroys the service itself sets it back
     * to null so that the After method does not destroy it twice.
     */
    private var service: ServiceController<CrosshairOverlayService>? = null

    private fun call(method: String, arguments: Any? = null) =
        activity.call("com.telvator.lmhynzz/crosshair", method, arguments)

    /**
     * A reply that ended in an error leaves value null, so the cast throws and fails the test
     * instead of returning a map.
     */
    private fun state(reply: Reply) = reply.value as Map<*, *>

    private fun config(reply: Reply) = state(reply)["config"] as Map<*, *>

    /**
     * Reads the window manager through the service, so it throws unless startCrosshair has run;
     * only views of the application-overlay type count.
     */
    private fun overlays(): List<View> {
        val windowManager = service!!.get().getSystemService(Context.WINDOW_SERVICE)
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }

    /**
     * single throws unless exactly one overlay is attached.
     */
    private fun overlayParams() = overlays().single().layoutParams as WindowManager.LayoutParams

    /** Starts the crosshair from the channel, then runs the service as Android does. */
    private fun startCrosshair(): Reply {
        // Start is refused first for missing consent and then for missing overlay permission, so
        // both must be in place before the call.
        storeConsent()
        ShadowSettings.setCanDrawOverlays(true)
        val reply = call("start")
        // This pops the recorded intent; the service it names has not been created yet.
        val intent = shadowOf(app).nextStartedService
        assertEquals("crosshair.START", intent.action)
        // The arguments are flags 0 and start id 1.
        service = Robolectric.buildService(CrosshairOverlayService::class.java, intent).create().startCommand(0, 1)
        return reply
    }

    @After
    fun stopCrosshair() {
        service?.destroy()
        call("stop")
    }

    @Test
    fun statusAndEventStreamCarrySnapshots() {
        val events = mutableListOf<Map<*, *>>()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
            }
        }
        // listen is true only when a stream handler is set; the handler sends one snapshot at
        // once, which single checks.
        assertTrue(messenger.listen("com.telvator.lmhynzz/crosshair/events", null, sink))
        assertEquals(
            setOf("running", "starting", "locked", "message", "hasPermission", "notificationsEnabled", "maxOpacity", "config"),
            events.single().keys,
        )
        assertEquals(false, state(call("status"))["running"])

        startCrosshair()
        assertEquals(true, events.last()["running"])
        // After cancel, a stop changes the state but sends no further event.
        messenger.cancel("com.telvator.lmhynzz/crosshair/events", null)
        val seen = events.size
        call("stop")
        assertEquals(seen, events.size)
    }

    @Test
    fun configureMergesClampsAndSaves() {
        val before = config(call("status"))
        // A size of 500 is clamped to 96, and keys the call leaves out, such as x, keep their
        // earlier values.
        val sized = config(call("configure", mapOf("size" to 500.0, "shape" to 2)))
        assertEquals(96.0, sized["size"])
        assertEquals(2, sized["shape"])
        assertEquals(before["x"], sized["x"])

        // A NaN opacity leaves 0.8, and an x of -1 is clamped to 0.
        val next = config(call("configure", mapOf("color" to 0x00ff0000, "opacity" to Double.NaN, "x" to -1.0)))
        // The alpha is forced opaque, and the colour goes out as an unsigned 32-bit value.
        assertEquals(0xffff0000L, next["color"])
        assertEquals(0.8, next["opacity"])
        assertEquals(0.0, next["x"])
        assertEquals(96.0, next["size"])

        // The size is stored as a float and the colour as a signed int, so 0xffff0000 is saved as
        // a negative number.
        val saved = app.getSharedPreferences("crosshair_overlay", Context.MODE_PRIVATE)
        assertEquals(96f, saved.getFloat("size", 0f))
        assertEquals(0xffff0000.toInt(), saved.getInt("color", 0))
        // A fresh activity reads the stored config back, and it must equal the last reply.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(next, config(second.call("com.telvator.lmhynzz/crosshair", "status")))
    }

    @Test
    fun requestOverlayCompletesOnReturnFromSettings() {
        // The reply stays pending until the settings screen returns, and a start in the meantime
        // is refused with a message.
        val reply = call("requestOverlay")
        assertFalse(reply.done)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("请先完成当前授权", call("start").message)

        // Permission is granted before the result arrives, so the pending reply completes with
        // true; a second request then answers at once.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(true, reply.value)
        assertEquals(true, call("requestOverlay").value)
    }

    @Test
    fun notificationPermissionIsAskedThroughTheActivity() {
        assertEquals(mapOf("granted" to false, "canAsk" to true), call("notificationPermission").value)
        val reply = call("requestNotification")
        // The permission result must be delivered with this same request code.
        assertEquals(7822, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(7822, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant, canAsk turns false.
        assertEquals(mapOf("granted" to true, "canAsk" to false), reply.value)

        assertEquals(true, call("notificationSettings").value)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun startShowsTheOverlayAndStopRemovesIt() {
        assertEquals("请先同意隐私政策", call("start").message)
        storeConsent()
        assertEquals("请先开启悬浮窗权限", call("start").message)

        // The start reply reports starting; once the service has run, status reports running.
        assertEquals(true, state(startCrosshair())["starting"])
        assertEquals(true, state(call("status"))["running"])
        assertEquals(1, overlays().size)
        assertEquals("crosshair_overlay", shadowOf(service!!.get()).lastForegroundNotification.channelId)
        assertEquals("准星已经开启或正在准备", call("start").message)

        // A smaller size narrows the window, and the opacity becomes the window's alpha.
        val width = overlayParams().width
        call("configure", mapOf("size" to 24.0, "opacity" to 0.3))
        assertTrue(overlayParams().width < width)
        assertEquals(0.3f, overlayParams().alpha)

        val stopped = state(call("stop"))
        assertEquals("准星已关闭", stopped["message"])
        assertEquals(false, stopped["running"])
        // Marking the state stopped after a stop leaves running false, and start stays refused
        // while the service is still alive.
        CrosshairState.markStopped(activity, true, false, "准星显示失败，请返回应用重试")
        assertEquals(false, state(call("status"))["running"])
        assertTrue(overlays().isEmpty())
        assertEquals("准星正在关闭，请稍后重新开启", call("start").message)
        // Destroying the service clears its instance.
        service!!.destroy()
        service = null
        assertNull(CrosshairOverlayService.getInstance())
    }

    @Test
    fun revokedOverlayPermissionStopsTheCrosshairOnResume() {
        startCrosshair()
        ShadowSettings.setCanDrawOverlays(false)
        // Resuming checks the overlay permission again, and a revoked permission stops the
        // crosshair and removes the overlay.
        controller.pause().resume()
        val status = state(call("status"))
        assertEquals(false, status["running"])
        assertEquals("悬浮窗权限已撤回，准星已关闭", status["message"])
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun lockedPassesTouchesAndUnlockedDragsAndSaves() {
        startCrosshair()
        // Locking sets FLAG_NOT_TOUCHABLE so that touches pass through the overlay; unlocking
        // clears it.
        assertEquals(true, state(call("setLocked", mapOf("locked" to true)))["locked"])
        assertTrue(overlayParams().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        assertEquals(false, state(call("setLocked", mapOf("locked" to false)))["locked"])
        assertEquals(0, overlayParams().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val view = overlays().single()
        val before = config(call("status"))
        val now = SystemClock.uptimeMillis()
        // A drag from (10, 10) to (110, 60) moves the overlay right and down, and the saved x and
        // y both grow.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 110f, 60f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 110f, 60f, 0))
        val after = config(call("status"))
        assertTrue((after["x"] as Double) > (before["x"] as Double))
        assertTrue((after["y"] as Double) > (before["y"] as Double))
        assertNotEquals(before, after)
    }
}
