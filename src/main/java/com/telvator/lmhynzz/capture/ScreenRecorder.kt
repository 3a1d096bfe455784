/*
 * Records a MediaProjection screen, and optionally game and media playback audio, into an MPEG-4
 * file. prepare sets up an AVC encoder fed by an input surface, plus an AudioRecord and AAC
 * encoder when audio is requested, and the muxer. start then runs one encoder thread that polls
 * both encoders every 5 ms, buffers output until every expected track has a format, and writes
 * samples with per-track increasing timestamps. stop only raises a flag that the loop reacts to.
 * Every path ends in releaseResources, and onFinished is called once from the encoder thread.
 */
package com.telvator.lmhynzz.capture

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.os.Build
import android.view.Surface
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * prepare must succeed before getInputSurface or start is used, and this class is not meant to be
 * reused after a recording ends.
 */
internal class ScreenRecorder(
    private val projection: MediaProjection,
    private val outputFile: File,
    private val captureAudio: Boolean,
    private val onFinished: (Result<Outcome>) -> Unit
) {
    private var videoEncoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    private var muxer: MediaMuxer? = null
    private var inputSurface: Surface? = null
    private var started = false
    private var muxerStarted = false
    private var videoFrameCount = 0

    /**
     * Shared time origin in microseconds; every encoder output timestamp is shifted by it, so both
     * tracks start near 0.
     */
    private var startTimeUs = 0L
    /**
     * Count of stereo PCM frames read so far, used to derive audio timestamps from the sample
     * rate.
     */
    private var audioFrameCount = 0L
    private var audioBaseTimeUs = 0L
    /**
     * Set once any PCM sample has magnitude above 16, so silent captures can be reported through
     * Outcome.
     */
    private var audioDetected = false
    private var pendingBytes = 0
    /**
     * Atomic because stop() runs on a caller's thread while the encoder thread polls it.
     */
    private val stopRequested = AtomicBoolean(false)
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    /**
     * Encoded samples kept until the muxer starts, since MediaMuxer accepts data only after all
     * tracks are added.
     */
    private val pendingSamples = mutableListOf<Sample>()
    /**
     * Last written timestamp per track, index 0 for video and 1 for audio; -1 lets the first
     * sample keep its time.
     */
    private val lastPresentationUs = longArrayOf(-1L, -1L)

    data class Outcome(val file: File, val detectedAudio: Boolean)

    fun getInputSurface(): Surface = checkNotNull(inputSurface)

    /**
     * Once started, stopping lets the encoder thread finish, release and report; before that,
     * resources are freed here and the partial file removed.
     */
    fun cancel() {
        if (started) stop() else {
            releaseResources()
            outputFile.delete()
        }
    }

    fun start() {
        check(!started)
        started = true
        // All encoding and muxing state is touched only on this thread after this point.
        Thread({ recordOnThread() }, "lm-screen-encoder").start()
    }

    fun stop() {
        stopRequested.set(true)
    }

    fun recordOnThread() {
        // 预处理：初始化状态
        var videoDone = false
        var audioInputDone = !captureAudio // 若无音频，直接标记完成
        var audioDone = !captureAudio      // 若无音频，直接标记完成
        var stopSignalTime = 0L
        var stopSignaled = false

        val outcome = runCatching {
            startTimeUs = System.nanoTime() / 1000          // 微秒时间戳
            audioBaseTimeUs = startTimeUs
            // The AudioRecord is started here so its capture lines up with startTimeUs.
            audioRecord?.startRecording()
            if (captureAudio && audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                throw IllegalStateException("游戏声音录制启动失败")

            // Each pass handles stop, feeds PCM, then drains both encoders; with no audio the
            // audio flags start true, so only video EOS ends the loop.
            while (!videoDone || !audioDone) {
                // 1. 处理停止信号
                if (stopRequested.get() && !stopSignaled) {
                    // Video input comes from a surface, so end of stream is signalled on the
                    // encoder; audio EOS follows through queueAudioInput once stopRequested is
                    // seen.
                    checkNotNull(videoEncoder).signalEndOfInputStream()
                    stopSignalTime = System.nanoTime()
                    runCatching { audioRecord?.stop() }
                    stopSignaled = true
                }

                // 2. 音频采集输入（有音频时才处理）
                if (captureAudio && !audioInputDone) {
                    audioInputDone = queueAudioInput(stopRequested.get())
                }

                // 3. 视频编码
                if (!videoDone) {
                    videoDone = drainEncoder(checkNotNull(videoEncoder), false)
                }

                // 4. 音频编码
                if (captureAudio && !audioDone) {
                    audioDone = drainEncoder(checkNotNull(audioEncoder), true)
                }

                // 5. 超时保护
                if (stopSignalTime != 0L && System.nanoTime() - stopSignalTime > 5_000_000_000L)
                    throw IllegalStateException("录屏编码结束超时")
                // If the muxer has not started 8 seconds after the start, one of the expected
                // track formats never arrived.
                if (!muxerStarted && System.nanoTime() / 1000 - startTimeUs > 8_000_000)
                    throw IllegalStateException("无法获取有效录屏数据，请重试或选择无声模式")

                Thread.sleep(5)
            }

            // 最终校验：确保有视频帧且时长合理
            if (videoFrameCount <= 1 || lastPresentationUs[0] < 500_000 || !muxerStarted)
                throw IllegalStateException("录制过短或未获取有效画面，请重新录制")

            checkNotNull(muxer).stop()
            muxerStarted = false
            check(outputFile.length() > 0)
            Outcome(outputFile, audioDetected)
        }

        releaseResources()
        // Whether it succeeded or failed, resources are released first; a failed recording leaves
        // no file.
        if (outcome.isFailure) outputFile.delete()
        onFinished(outcome)
    }

    /**
     * Returns true only after an end-of-stream buffer was queued; false means call again,
     * including when no input buffer was free.
     */
    fun queueAudioInput(stopping: Boolean): Boolean {
        val codec = checkNotNull(audioEncoder)
        val index = codec.dequeueInputBuffer(0)          // 非阻塞
        if (index < 0) return false                      // 无可用buffer，稍后再试

        val buffer = checkNotNull(codec.getInputBuffer(index))
        buffer.clear()
        // 计算基于帧数的 PTS
        val ptsForEos = audioBaseTimeUs + 1_000_000L * audioFrameCount / AUDIO_SAMPLE_RATE

        // 停止时发送 EOS
        if (stopping) {
            codec.queueInputBuffer(index, 0, 0, ptsForEos, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }

        // Non-blocking read of at most 8192 bytes into the codec's input buffer; 0 bytes still
        // queues an empty buffer with the next expected time.
        val read = checkNotNull(audioRecord).read(buffer, minOf(buffer.remaining(), 8192), AudioRecord.READ_NON_BLOCKING)
        if (read < 0) throw IllegalStateException("游戏声音采集已中断，请改用无声录屏")
        // The first non-empty read resets the base to the current clock, so audio time begins when
        // data actually arrives.
        if (audioFrameCount == 0L && read > 0) audioBaseTimeUs = System.nanoTime() / 1000
        // 音频检测
        if (read > 0) {
            // A duplicate is used so the codec buffer's own position and limit are unchanged while
            // samples are scanned.
            val shorts = buffer.duplicate().order(ByteOrder.nativeOrder())
            shorts.position(0); shorts.limit(read)
            while (shorts.remaining() >= 2 && !audioDetected) {
                if (abs(shorts.short.toInt()) > 16) audioDetected = true
            }
            audioFrameCount += read / 4    // 16位立体声：每帧4字节
        }
        // The chunk's time is that of its first frame: after 45,124 frames, a 4096-byte read (1024
        // frames) gives base plus 1,000,000 µs.
        val pts = if (read > 0) audioBaseTimeUs + 1_000_000L * (audioFrameCount - read / 4) / AUDIO_SAMPLE_RATE else ptsForEos
        codec.queueInputBuffer(index, 0, read, pts, 0)
        return false
    }

    /**
     * Handles at most 24 outputs per call so one encoder cannot starve the other; returns true
     * only when the end-of-stream buffer was seen.
     */
    fun drainEncoder(codec: MediaCodec, isAudio: Boolean): Boolean {
        val bufferInfo = MediaCodec.BufferInfo()
        for (i in 0 until 24) {                          // 每次调用最多处理 24 个输出
            val index = codec.dequeueOutputBuffer(bufferInfo, 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                // Each encoder reports its format once; the muxer starts when video, and audio if
                // requested, have tracks, and the buffered samples are written in arrival order.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val track = checkNotNull(muxer).addTrack(codec.outputFormat)
                    if (isAudio) audioTrackIndex = track else videoTrackIndex = track
                    if (videoTrackIndex >= 0 && (!captureAudio || audioTrackIndex >= 0)) {
                        checkNotNull(muxer).start()
                        muxerStarted = true
                        // 写入缓存
                        pendingSamples.forEach { s ->
                            writeSample(s.audio, ByteBuffer.wrap(s.data), s.info)
                        }
                        pendingSamples.clear()
                        pendingBytes = 0
                    }
                }
                index >= 0 -> {
                    try {
                        // Codec-config buffers are skipped because the muxer takes that data from
                        // the track format.
                        if (bufferInfo.size > 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val buffer = checkNotNull(codec.getOutputBuffer(index))
                            buffer.position(bufferInfo.offset)
                            buffer.limit(bufferInfo.offset + bufferInfo.size)
                            val adjusted = MediaCodec.BufferInfo().apply {
                                set(0, bufferInfo.size,
                                    (bufferInfo.presentationTimeUs - startTimeUs).coerceAtLeast(0L), // 统一后音频也从 0 开始
                                    bufferInfo.flags)
                            }
                            // Before the muxer starts, bytes are copied out, because the codec
                            // buffer is released in the finally block.
                            if (muxerStarted) {
                                writeSample(isAudio, buffer.slice(), adjusted)
                            } else {
                                // 缓存到待写入列表
                                val byteArray = ByteArray(bufferInfo.size)
                                buffer.get(byteArray)
                                pendingBytes += byteArray.size
                                // Caps buffered output at MAX_PENDING_BYTES while waiting for the
                                // other track's format.
                                if (pendingBytes >= MAX_PENDING_BYTES) throw IllegalStateException("等待声音编码超时，请尝试无声录屏")
                                pendingSamples.add(
                                    Sample(
                                        isAudio,
                                        byteArray,
                                        adjusted
                                    )
                                )
                            }
                        }
                    } finally {
                        // Released in every case so the encoder does not run out of output
                        // buffers.
                        codec.releaseOutputBuffer(index, false)
                    }
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true
                }
            }
        }
        return false
    }

    fun writeSample(
        isAudio: Boolean,
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo
    ) {
        val trackIdx = if (isAudio) 1 else 0
        // Keeps each track strictly increasing: if the last time was 1000 and this sample says
        // 1000 or less, it is written at 1001.
        val safePts = maxOf(info.presentationTimeUs, lastPresentationUs[trackIdx] + 1L)
        info.presentationTimeUs = safePts
        lastPresentationUs[trackIdx] = safePts
        checkNotNull(muxer).writeSampleData(if (isAudio) audioTrackIndex else videoTrackIndex, buffer, info)
        // Counts only written video samples, which the final check after recording relies on.
        if (!isAudio) videoFrameCount++
    }

    @Throws(IOException::class)
    fun prepare(width: Int, height: Int) {
        try {
            val codec = MediaCodec.createEncoderByType("video/avc")
            videoEncoder = codec
            val videoCapabilities = checkNotNull(
                codec.codecInfo.getCapabilitiesForType("video/avc").videoCapabilities
            )
            if (!videoCapabilities.isSizeSupported(width, height))
                throw IllegalStateException("设备不支持当前录屏尺寸")
            // Picks 30 fps clamped into the range supported at this size, and never below 1.
            val frameRate = videoCapabilities.getSupportedFrameRatesFor(width, height)
                .clamp(30.0).toInt().coerceAtLeast(1)
            val videoFormat = MediaFormat.createVideoFormat("video/avc", width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                // 4 Mbps clamped into the encoder's supported bitrate range; the I-frame interval
                // is one second.
                setInteger(MediaFormat.KEY_BIT_RATE, videoCapabilities.bitrateRange.clamp(4_000_000))
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = codec.createInputSurface()
            codec.start()

            if (captureAudio) {
                // Playback capture needs API 29, so audio mode fails early on older devices.
                if (Build.VERSION.SDK_INT < 29)
                    throw IllegalStateException("游戏声音录制需要 Android 10 或以上")
                val pcmFormat = AudioFormat.Builder()
                    .setSampleRate(AUDIO_SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build()
                val minBufferSize = AudioRecord.getMinBufferSize(
                    AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                if (minBufferSize <= 0) throw IllegalStateException("设备不支持内部声音采集")
                // 只采集游戏和媒体类声音
                val captureConfig: AudioPlaybackCaptureConfiguration =
                    AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                audioRecord = AudioRecord.Builder()
                    .setAudioFormat(pcmFormat)
                    .setBufferSizeInBytes(maxOf(minBufferSize * 2, 16384))
                    .setAudioPlaybackCaptureConfig(captureConfig)
                    .build()
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED)
                    throw IllegalStateException("无法准备游戏声音录制")

                val audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm")
                audioEncoder = audioCodec
                val aacFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", AUDIO_SAMPLE_RATE, 2).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                    // Matches the 16384-byte audio record buffer; reads are capped at 8192 bytes
                    // per input buffer.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
                }
                audioCodec.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                audioCodec.start()
            }

            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            releaseResources()
            outputFile.delete()
            throw e
        }
    }

    /**
     * Each release is isolated in runCatching so one failure does not skip the rest, and fields
     * are nulled so repeat calls do nothing.
     */
    fun releaseResources() {
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        listOfNotNull(videoEncoder, audioEncoder).forEach { codec ->
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
        videoEncoder = null
        audioEncoder = null

        runCatching { inputSurface?.release() }
        inputSurface = null

        runCatching { muxer?.release() }
        muxer = null
    }

    /**
     * Holds a copied encoded sample and its already shifted timing until the muxer starts.
     */
    data class Sample(
        val audio: Boolean,
        val data: ByteArray,
        val info: MediaCodec.BufferInfo
    )

    companion object {
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_BITRATE = 128_000
        /**
         * 8 MiB of buffered encoded output before the recording is abandoned.
         */
        private const val MAX_PENDING_BYTES = 8 * 1024 * 1024
    }
}
