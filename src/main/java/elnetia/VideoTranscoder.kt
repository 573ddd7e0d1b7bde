/*
 * Runs a single transcode of a video URI into an output file. It wires up a video track
 * transcoder, an optional AudioTranscoder and a Remuxer, which share one AvSyncClock. transcode
 * may start only once per instance: it stores the input, output and listener, starts a dedicated
 * HandlerThread and posts runTranscode to it. runTranscode sets up the video track, then the audio
 * track, then the muxer, and starts the track transcoders with callbacks that refer back to this
 * instance. finish releases everything, resumes the caller's continuation with a CompressResult
 * and quits the handler thread.
 */
package elnetia

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.HandlerThread
import android.util.Log
import app.transcode.AudioTranscoder
import app.transcode.AvSyncClock
import app.transcode.MediaTracks
import app.transcode.Remuxer
import app.transcode.TaskHandler
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

/**
 * 视频转码器
 *
 * 端到端的视频转码流程管理，协调视频轨道和音频轨道的转码。
 *
 * **核心流程：**
 * 1. 创建 MediaExtractor（为视频和音频分别创建）
 * 2. 初始化视频轨道转码器和 [AudioTranscoder]
 * 3. 创建 [Remuxer] 用于封装
 * 4. 启动两个转码线程
 * 5. 转码结束时，stop Muxer，释放资源
 *
 * **线程模型：**
 * - TaskHandler：转码协调线程，负责初始化各转码器
 * - 视频线程：视频轨道转码器在独立线程运行
 * - 音频线程：[AudioTranscoder] 在独立线程运行
 * - 主线程：接收进度回调
 *
 * @param context Android 上下文，用于读取输入 URI
 */
class VideoTranscoder(private val context: Context) {

    private lateinit var outputFile: File

    private lateinit var inputUri: Uri

    /**
     * The source duration in milliseconds, filled by setupVideoTrack. It stays 0 until setup has
     * run.
     */
    internal var durationMs = 0L

    internal var listener: ProgressState? = null

    // 视频轨道转码器
    private lateinit var videoTrackTranscoder: app.transcode.VideoTranscoder

    // 音频轨道转码器（无音频轨道时为 null）
    private var audioTrackTranscoder: AudioTranscoder? = null

    // 封装器
    internal var muxer: Remuxer? = null

    // 音视频轨道共享的同步时钟
    private val syncClock = AvSyncClock()

    internal val lastProgressTimeMs = AtomicLong(0)

    /**
     * A plain flag that makes finish run its body once.
     */
    private var finished = false

    internal lateinit var taskHandler: TaskHandler

    /**
     * Set atomically by the first transcode call, so any later call takes the rejection path.
     */
    private val transcodeStarted = AtomicBoolean(false)

    /**
     * 转码主函数，负责视频的解码、处理和编码
     *
     * @param inputUri 输入视频的URI
     * @param outputFile 输出文件
     * @param config 转码配置参数
     * @param listener 进度和结果监听器
     */
    fun transcode(
        inputUri: Uri,
        outputFile: File,
        config: TranscodeConfig,
        listener: ProgressState
    ) {
        // 检查转码是否已经启动
        if (!transcodeStarted.compareAndSet(false, true)) {
            // A second call never touches the running job. It resumes its own listener's
            // continuation with a failed result, so that caller is not left suspended.
            Log.e(TAG, "transcode already started, ignore duplicate call")
            val failResult = CompressResult(outputFile, false, "transcode already started")
            listener.continuation.resume(failResult)
            return
        }

        // 保存输入输出文件和参数
        this.inputUri = inputUri
        this.outputFile = outputFile
        this.listener = listener

        // 接下来，启动解码器和编码器，并开始转码流程

        // 创建一个新的线程来处理转码操作
        val codecHandlerThread = HandlerThread("VideoTranscoderThread")
        codecHandlerThread.start()
        // The looper exists only after start(), so the thread must be started before TaskHandler
        // is built on it.
        taskHandler = TaskHandler(codecHandlerThread.looper)

        Log.i(TAG, "Transcode started: inputUri=$inputUri, outputFile=${outputFile.absolutePath}")

        // 启动转码
        taskHandler.post {
            // Setup runs on the handler thread, not the caller's, so transcode returns at once.
            // The result arrives later through the listener's continuation.
            runTranscode(this, config)
        }
    }

    /**
     * 设置视频轨道的转码器
     * 
     * @param config 编码配置参数
     */
    private fun setupVideoTrack(config: TranscodeConfig) {
        // 获取视频的时长信息
        val extractor = MediaExtractor().apply { setDataSource(context, inputUri, null) }
        val videoTrackIndex = MediaTracks.findTrack(extractor, "video/")
        durationMs = if (videoTrackIndex < 0) {
            0L
        } else {
            val videoTrackFormat = extractor.getTrackFormat(videoTrackIndex)
            val durationUs = if (videoTrackFormat.containsKey(MediaFormat.KEY_DURATION)) {
                videoTrackFormat.getLong(MediaFormat.KEY_DURATION)
            } else 0L
            // Integer division truncates. For example, 5_500_000 µs gives 5500 ms, while anything
            // under 1000 µs gives 0 and fails the check below.
            val sourceDurationMs = durationUs / 1000 // 转换成毫秒
            Log.i(TAG, "Source duration: ${sourceDurationMs}ms")
            sourceDurationMs
        }

        // 校验时长：如果没有视频轨道或时长为0，则抛出异常
        if (durationMs <= 0) {
            // On failure the extractor is released here. On success this method does not release
            // it but passes it to the track transcoder.
            extractor.release()
            throw IllegalStateException("transcode: no video track found or duration is 0")
        }

        // 初始化视频轨道转码器
        videoTrackTranscoder = app.transcode.VideoTranscoder(extractor, config, syncClock)
        videoTrackTranscoder.startThread()
    }

    /**
     * 设置音频轨道的转码器
     * 
     * @return 是否成功设置了音频转码器
     */
    private fun setupAudioTrack(): Boolean {
        // 检查是否存在音频轨道
        val extractor = MediaExtractor().apply { setDataSource(context, inputUri, null) }
        // A missing audio track is not an error. The extractor is released, and false makes
        // runTranscode start the muxer with hasAudio false.
        if (MediaTracks.findTrack(extractor, "audio/") < 0) {
            Log.i(TAG, "No audio track found, skip audio transcoding")
            extractor.release()
            return false
        }

        // 初始化音频轨道转码器
        audioTrackTranscoder = AudioTranscoder(extractor, syncClock)
        audioTrackTranscoder?.startThread()

        Log.i(TAG, "Initialized audio transcoder")

        return true
    }

    /**
     * 转码完成或失败时调用，释放所有资源并返回结果
     */
    internal fun finish(success: Boolean, errorMsg: String?) {
        // Later calls return at once, so this method never resumes the continuation twice.
        if (finished) return // 防止重复调用
        finished = true

        if (success) {
            // 上报结束进度
            val currentListener = listener // 捕获当前值
            if (currentListener != null) {
                // Success reports 0.99 rather than 1.0, posted to the main handler through
                // ProgressRunnable.
                val finalProgress = 0.99f
                VideoMediaProcessor.mainHandler.post(ProgressRunnable(currentListener.listener, currentListener.model, finalProgress))
            }
        }

        Log.i(TAG, "Releasing all transcoder resources")

        // Each release step swallows its own error, so a failure in one still lets the later steps
        // and the result callback run.
        try {
            // 停止音频转码器
            audioTrackTranscoder?.release()
        } catch (_: Throwable) { }

        audioTrackTranscoder = null

        try {
            // The video transcoder is lateinit and stays unset when setupVideoTrack threw, hence
            // the initialization check.
            if (::videoTrackTranscoder.isInitialized) {
                // 停止视频转码器
                videoTrackTranscoder.release()
            }
        } catch (_: Throwable) { }

        try {
            // 停止 Muxer
            muxer?.stop()
        } catch (_: Throwable) { }

        // 回调结果
        val currentListener = listener
        // The result is delivered only after the release and muxer stop calls above have returned.
        currentListener?.continuation?.resume(CompressResult(outputFile, success, errorMsg))

        taskHandler.quit()
    }

    companion object {
        private const val TAG = "ElneTia"

        private fun runTranscode(transcoder: VideoTranscoder, config: TranscodeConfig) {
            try {
                // Video setup comes first because it checks the source and fills durationMs. The
                // hasAudio value from the audio step is then passed to muxer start.
                transcoder.setupVideoTrack(config)
                val hasAudio = transcoder.setupAudioTrack()
                val path = transcoder.outputFile.absolutePath
                // The muxer is created and started before either track transcoder is started.
                transcoder.muxer = Remuxer(path)

                // 启动复用器
                transcoder.muxer?.start(
                    TranscodeStopper(transcoder = transcoder),
                    hasAudio,
                )

                // 启动视频和音频的转码器
                transcoder.videoTrackTranscoder.start(VideoTrackCallback(transcoder = transcoder))
                transcoder.audioTrackTranscoder?.start(AudioTrackCallback(transcoder = transcoder))
            } catch (e: Throwable) {
                Log.e(TAG, "Transcode setup failed: ${e.message}", e)
                // Any setup exception, including the no-video or zero-duration check, ends in
                // finish(false) with the exception message.
                transcoder.finish(false, e.message)
            }
        }
    }
}
