/*
 * Drives screen recording for a Flutter channel through a chain of callbacks. start checks the
 * microphone permission when audio is wanted and asks the user for capture consent. It then starts
 * the foreground service, and only in that service's callback takes the MediaProjection and starts
 * ScreenRecorder. The activity must forward onRequestPermissionsResult and onActivityResult here,
 * since each step resumes from them. pendingStart holds the start reply across those steps and
 * recorder marks a running recording. stop parks its reply in pendingStop until the recorder's
 * completion callback reaches onRecordingFinished on the main thread, which clears the state and
 * releases the projection and service.
 */
package com.telvator.lmhynzz.capture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Channel "com.telvator.lmhynzz/capture": "start" records the screen, with game and media sound
 * when "audio" is true, into an MP4 file through ScreenRecorder; "stop" replies with the file once
 * it is written. Bound to one activity; close() cancels a recording and fails any waiting reply.
 */
internal class ScreenCaptureHandler(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : AutoCloseable {
    private val channel = MethodChannel(messenger, "com.telvator.lmhynzz/capture")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The start reply, held across the permission, consent and service callbacks until the
     * recording begins or fails; while it is non-null a start is under way, and start() treats
     * that as busy.
     */
    private var pendingStart: MethodChannel.Result? = null
    private var pendingStop: MethodChannel.Result? = null
    /**
     * Kept here because beginRecording reads it only after the permission and consent round-trips.
     */
    private var captureAudio = false
    /**
     * Set from prepare until the recording finishes or is cancelled; start and stop take a
     * non-null value as a running recording.
     */
    private var recorder: ScreenRecorder? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null

    companion object {
        /**
         * Request codes that let the two activity callbacks pick out their own results and ignore
         * all others.
         */
        private const val REQUEST_AUDIO = 7831
        private const val REQUEST_CAPTURE = 7832
    }

    init {
        // Only a Boolean true for "audio" asks for sound; a missing, null or other value records
        // without it.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> start(call.argument<Any?>("audio") == true, result)
                "stop" -> stop(result)
                else -> result.notImplemented()
            }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Other codes return false, so the activity can hand them on to other handlers.
        if (requestCode != REQUEST_AUDIO) return false
        // The code is still reported as handled when no start waits, such as after close().
        if (pendingStart == null) return true
        // An empty result array, as from an interrupted request, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            requestConsent()
        } else {
            failStart("capture_audio_denied", "未获得录音权限，请允许后重试或选择无声录屏")
        }
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAPTURE || pendingStart == null) return
        // A cancelled consent dialog and a missing data intent both count as refusal.
        if (resultCode != Activity.RESULT_OK || data == null) {
            failStart("capture_denied", "未获得录屏授权")
            return
        }
        // The projection is asked for only once the service is in the foreground.
        ScreenCaptureService.start(activity) { beginRecording(resultCode, data) }
    }

    private fun start(audio: Boolean, result: MethodChannel.Result) {
        // One start or recording at a time; a second start while either is in progress is refused
        // and the first is left as it was.
        if (recorder != null || pendingStart != null) {
            result.error("capture_busy", "录屏已在进行或正在准备", null)
            return
        }
        pendingStart = result
        captureAudio = audio
        val audioGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // The permission is checked only when audio is asked for, so a silent recording never
        // prompts.
        if (audio && !audioGranted) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
        } else {
            requestConsent()
        }
    }

    private fun requestConsent() {
        try {
            activity.startActivityForResult(projectionManager().createScreenCaptureIntent(), REQUEST_CAPTURE)
        } catch (error: Exception) {
            failStart("capture_failed", error.message ?: "无法打开录屏授权")
        }
    }

    private fun beginRecording(resultCode: Int, data: Intent) {
        // No start waits any more, so the projection is not taken at all.
        if (pendingStart == null) return
        try {
            val granted = projectionManager().getMediaProjection(resultCode, data)
                ?: throw IllegalStateException("无法获取录屏授权，请重试")
            projection = granted
            // Android 14 asks for a callback before the first virtual display; a projection that
            // the system ends stops the recording.
            granted.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    recorder?.stop()
                }
            }, mainHandler)
            val folder = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                ?: throw IllegalStateException("存储不可用，无法保存录屏")
            folder.mkdirs()
            // Named by the current time in milliseconds, so successive recordings get separate
            // files in the app's own Movies folder.
            val file = File(folder, "screen_${System.currentTimeMillis()}.mp4")
            // The encoder and the virtual display both take these full-screen pixel sizes, so the
            // mirrored frames match the encoded size.
            val metrics = activity.resources.displayMetrics
            // lateinit lets the completion lambda refer to the recorder it is passed to;
            // onRecordingFinished compares that identity with recorder.
            lateinit var next: ScreenRecorder
            next = ScreenRecorder(granted, file, captureAudio) { outcome ->
                mainHandler.post { onRecordingFinished(next, outcome) }
            }
            next.prepare(metrics.widthPixels, metrics.heightPixels)
            // Stored before the virtual display is made, so a failure from here on is cancelled
            // through recorder in the catch block.
            recorder = next
            display = granted.createVirtualDisplay(
                "lm-screen-capture",
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                next.getInputSurface(),
                null,
                null,
            )
            next.start()
            // Only now is start answered, with true; every earlier exit went through failStart.
            pendingStart?.success(true)
            pendingStart = null
        } catch (error: Exception) {
            // recorder is cleared before releaseProjection, so the projection's onStop, which
            // stops recorder, finds nothing left to stop.
            recorder?.cancel()
            recorder = null
            releaseProjection()
            failStart("capture_failed", error.message ?: "录屏启动失败，请重试")
        }
    }

    private fun stop(result: MethodChannel.Result) {
        val current = recorder
        // A second stop while one already waits gets the same not-running error, and the first
        // keeps its place.
        if (current == null || pendingStop != null) {
            result.error("capture_not_running", "当前没有正在进行的录屏", null)
            return
        }
        pendingStop = result
        // The reply comes later, when the recorder's completion callback reaches
        // onRecordingFinished.
        current.stop()
    }

    private fun onRecordingFinished(finished: ScreenRecorder, outcome: Result<ScreenRecorder.Outcome>) {
        // A recording that close() cancelled has nobody left to tell.
        if (finished !== recorder) return
        // Cleared before releaseProjection for the same reason as in the catch of beginRecording.
        recorder = null
        releaseProjection()
        // With no stop waiting, as when the system ended the projection, cleanup still runs but
        // the outcome goes unreported.
        val reply = pendingStop ?: return
        pendingStop = null
        // Success sends the file's absolute path and the recorder's detectedAudio flag; failure
        // sends the error's message.
        outcome.fold(
            { reply.success(mapOf("path" to it.file.absolutePath, "detectedAudio" to it.detectedAudio)) },
            { reply.error("capture_failed", it.message ?: "录屏失败，请重试", null) },
        )
    }

    /**
     * Does nothing when no start waits, so a late failure cannot answer a reply twice.
     */
    private fun failStart(code: String, message: String) {
        pendingStart?.error(code, message, null)
        pendingStart = null
    }

    /** Ends the projection and the foreground service that it needs. */
    private fun releaseProjection() {
        // Each field is null-checked and then cleared, so a second call only stops the service
        // again.
        display?.release()
        display = null
        projection?.stop()
        projection = null
        ScreenCaptureService.stop(activity)
    }

    private fun projectionManager() =
        activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    override fun close() {
        // Detached first so no new start or stop arrives while the state is torn down.
        channel.setMethodCallHandler(null)
        recorder?.cancel()
        recorder = null
        releaseProjection()
        // Each waiting reply is failed once and then dropped, so nothing answers it later.
        pendingStart?.error("capture_interrupted", "录屏已中断，请重新开始", null)
        pendingStop?.error("capture_interrupted", "录屏已中断，请重新开始", null)
        pendingStart = null
        pendingStop = null
    }
}
