/*
 * Drives MainActivity's capture channel: start asks for screen-capture consent through an activity
 * result, and asks for RECORD_AUDIO first when audio is true. On RESULT_OK it starts
 * ScreenCaptureService, which the test builds itself, and the pending reply completes only from
 * the service's outcome. Each test gets a fresh activity.
 */
package com.telvator.lmhynzz

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.telvator.lmhynzz.capture.ScreenCaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric hands out no MediaProjection, so a granted start ends at getMediaProjection, and the
 * recording itself does not run here.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun call(method: String, arguments: Any? = null) =
        activity.call("com.telvator.lmhynzz/capture", method, arguments)

    @Test
    fun grantedStartRunsTheServiceAndAsksForTheProjection() {
        // The reply stays pending while consent is asked, and a second start in the meantime
        // answers capture_busy.
        val reply = call("start", mapOf("audio" to false))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("capture_busy", call("start").code)

        // Approving consent starts the service but does not complete the reply yet.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component?.className)
        assertFalse(reply.done)
        val service = Robolectric.buildService(ScreenCaptureService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // Once the service fails, the waiting start answers capture_failed, the service is
        // stopped, and a later stop finds nothing running.
        assertEquals("capture_failed", reply.code)
        assertEquals("无法获取录屏授权，请重试", reply.message)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        assertEquals("capture_not_running", call("stop").code)
    }

    @Test
    fun refusedConsentOrAudioPermissionFailTheStart() {
        val refused = call("start")
        // Cancelling consent fails the start with capture_denied.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("capture_denied", refused.code)

        // With audio true, RECORD_AUDIO is requested before consent, and a denial answers
        // capture_audio_denied.
        val denied = call("start", mapOf("audio" to true))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals("capture_audio_denied", denied.code)

        // Once audio is granted, the start goes on to ask for consent.
        call("start", mapOf("audio" to true))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun closingTheActivityFailsAWaitingStart() {
        val reply = call("start")
        // Destroying the activity fails a start that is still waiting with capture_interrupted.
        controller.pause().stop().destroy()
        assertEquals("capture_interrupted", reply.code)
    }
}
