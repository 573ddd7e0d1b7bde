/*
 * Writes encoded video and, optionally, audio samples into an MP4 file through MediaMuxer, doing
 * all muxer work on its own handler thread. start() creates that thread and queues muxer creation;
 * queueTrack and queueSample then post to the same thread, so their tasks run in call order. Once
 * the required tracks are added, the muxer starts and a self-reposting drain loop writes samples
 * until each track has seen its end-of-stream sample. The listener's signalEndOfStream gets true
 * only when both tracks finished and the muxer stopped, and false on cancel or error.
 */
package app.transcode

import elnetia.EncodedFrame
import elnetia.TrackType
import elnetia.TranscodeStopper
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

/**
 * 负责把视频和音频编码合成为 MP4 文件
 */
class Remuxer(private val outputPath: String) {
    /**
     * Created on the remuxer thread and set back to null by releaseMuxer, after which any add,
     * start or write throws.
     */
    private var muxer: MediaMuxer? = null

    private var videoTrackAdded = false
    private var audioTrackAdded = false
    /**
     * When false, the muxer starts with the video track alone and audio counts as already
     * finished.
     */
    private var audioEnabled = true
    private var videoTrack = -1
    private var audioTrack = -1
    private var started = false

    private var videoFinished = false
    private var audioFinished = false

    private val videoQueue = ArrayDeque<EncodedFrame>()
    private val audioQueue = ArrayDeque<EncodedFrame>()

    private var listener: TranscodeStopper? = null
    private var handler: TaskHandler? = null

    /**
     * Written by cancel and onError and checked by tasks; it stops both newly queued samples and
     * further drain passes.
     */
    @Volatile
    private var cancelled = false

    /**
     * Set once both tracks end, so drain tasks still queued return at once.
     */
    private var finished = false

    /**
     * 启动合成。
     */
    internal fun start(
        listener: TranscodeStopper,
        audioEnabled: Boolean,
    ) {
        Log.i("ElneTia", "Starting remuxer: outputPath=$outputPath")
        // Until this runs, handler is null, so queueTrack and queueSample calls made earlier are
        // dropped by their safe calls.
        val thread = HandlerThread("RemuxerThread")
        thread.start()
        val h = TaskHandler(thread.looper)
        this.handler = h
        h.post {
            this.listener = listener
            this.audioEnabled = audioEnabled
            try {
                muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (t: Throwable) {
                // If creating the muxer throws, failure is reported through onError and muxer
                // stays null.
                onError(t)
                return@post
            }
        }
    }

    fun queueTrack(
        format: MediaFormat,
        trackType: TrackType,
    ) {
        // Runs after the muxer-creation task posted by start, since both go through the same
        // handler in order.
        handler?.post {
            try {
                addTrack(format, trackType)
                startMuxerIfReady()
            } catch (t: Throwable) {
                onError(t)
            }
        }
    }

    private fun addTrack(
        format: MediaFormat,
        trackType: TrackType,
    ) {
        val m = muxer ?: error("muxer is null when adding track")
        when (trackType) {
            TrackType.VIDEO -> {
                videoTrack = m.addTrack(format)
                videoTrackAdded = true
                Log.i("ElneTia", "Added video track to muxer: trackIndex=$videoTrack, format=$format")
            }
            TrackType.AUDIO -> {
                audioTrack = m.addTrack(format)
                audioTrackAdded = true
                Log.i("ElneTia", "Added audio track to muxer: trackIndex=$audioTrack, format=$format")
            }
        }
    }

    /**
     * 添加一帧编码数据
     */
    fun queueSample(sample: EncodedFrame) {
        // Samples are buffered even before the muxer starts and wait in their queue until the
        // drain loop begins.
        handler?.post {
            if (!cancelled) {
                when (sample.trackType) {
                    TrackType.VIDEO -> videoQueue.add(sample)
                    TrackType.AUDIO -> audioQueue.add(sample)
                }
            }
        }
    }

    private fun startMuxerIfReady() {
        // MediaMuxer needs every track added before start. Example: with audio enabled and video
        // added first, this waits, and the later audio queueTrack call finds both added and starts
        // the muxer.
        if (videoTrackAdded && !started && (!audioEnabled || audioTrackAdded)) {
            val m = muxer ?: error("muxer is null when starting")
            m.start()
            started = true
            Log.i("ElneTia", "Started writing to muxer: videoTrack=$videoTrack, audioTrack=$audioTrack")
            videoFinished = !videoTrackAdded
            // With audio disabled, audioFinished starts true, so only the video track must reach
            // end of stream.
            audioFinished = !audioEnabled || !audioTrackAdded
            handler?.post { drainIfRunning() }
        }
    }

    private fun drainIfRunning() {
        if (!started || finished || cancelled) {
            return
        }
        try {
            drainSamples()
        } catch (t: Throwable) {
            onError(t)
        }
    }

    private fun drainSamples() {
        // Both tracks have reached EOS, so finish the file, report whether it was stopped cleanly
        // and end the thread.
        if (videoFinished && audioFinished) {
            finished = true
            Log.i("ElneTia", "Muxing completed")
            listener?.signalEndOfStream(releaseMuxer())
            handler?.quit()
            return
        }

        // At most one sample per track is written per pass, so video and audio alternate in the
        // file instead of one track being written in full first.
        val progressedVideo = if (!videoFinished) writeNextSample(videoQueue, videoTrack, isVideo = true) else false
        val progressedAudio = if (!audioFinished) writeNextSample(audioQueue, audioTrack, isVideo = false) else false

        // Any progress reposts at once; with both queues empty, the loop polls again after 1 ms
        // instead of spinning.
        if (progressedAudio || progressedVideo) {
            handler?.post { drainIfRunning() }
        } else {
            val h = handler
            if (h != null) {
                try {
                    h.postDelayed({ drainIfRunning() }, 1)
                } catch (t: Throwable) {
                    Log.e("CustomHandler", "postDelayedTask failed.", t)
                }
            }
        }
    }

    /**
     * 结束合成并释放资源。
     */
    fun stop() {
        // Detaching handler and listener first means later queue calls are dropped and no
        // end-of-stream callback fires.
        val h = handler
        handler = null
        listener = null
        if (h != null) {
            val isCurrent =
                try {
                    Looper.myLooper() != null && Looper.myLooper() == h.looper
                } catch (t: Throwable) {
                    Log.e("CustomHandler", "isCurrentThread failed.", t)
                    false
                }

            // From another thread, release and quit run on the remuxer's own looper, with
            // exceptions ignored. On that looper itself, or once its thread has died, the muxer is
            // released inline below.
            if (!isCurrent && h.looper.thread.isAlive) {
                try {
                    h.postAndWait {
                        releaseMuxer()
                        h.quit()
                    }
                } catch (_: Throwable) {
                }
                return
            }
        }
        releaseMuxer()
    }

    fun cancel() {
        val h = handler
        if (h != null) {
            // Posted, so it runs after tasks already queued; the cancelled check makes repeated
            // calls report only once.
            h.post {
                if (!cancelled) {
                    cancelled = true
                    releaseMuxer()
                    listener?.signalEndOfStream(false)
                    handler?.quit()
                }
            }
        }
    }

    private fun writeNextSample(
        deque: ArrayDeque<EncodedFrame>,
        trackIndex: Int,
        isVideo: Boolean,
    ): Boolean {
        // Returns false only for an empty queue; every dequeued sample counts as progress.
        val sample = deque.removeFirstOrNull() ?: return false
        // An EOS sample marks its track finished; the encoder's last frame may carry data with it.
        if (sample.isEndOfStream) {
            if (isVideo) {
                videoFinished = true
                Log.i("ElneTia", "Finished writing video track")
            } else {
                audioFinished = true
                Log.i("ElneTia", "Finished writing audio track")
            }
        }
        // Samples with no payload, such as a bare end-of-stream marker, mark their track but are
        // not written.
        if (sample.bufferInfo.size > 0) {
            val m = muxer ?: error("muxer is null when writing sample")
            m.writeSampleData(trackIndex, sample.data, sample.bufferInfo)
        }
        return true
    }

    private fun onError(e: Throwable) {
        Log.e("ElneTia", "Remuxer failed: ${e.message}", e)
        // Setting cancelled first makes pending samples and drain passes no-ops before the muxer
        // is released and failure reported.
        cancelled = true
        releaseMuxer()
        listener?.signalEndOfStream(false)
        handler?.quit()
    }

    /** Returns false when a started muxer fails to stop, as its file is then incomplete. */
    private fun releaseMuxer(): Boolean {
        videoQueue.clear()
        audioQueue.clear()
        // A muxer that never started has nothing to finalise, so it counts as stopped; otherwise
        // stop() must succeed. Release errors are ignored.
        val stopped = !started || runCatching { muxer?.stop() }.isSuccess
        runCatching { muxer?.release() }
        muxer = null
        return stopped
    }
}
