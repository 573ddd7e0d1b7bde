/*
 * Transcodes the selected audio track of a MediaExtractor to AAC-LC at 44100 Hz stereo on a
 * dedicated handler thread. startThread must run first, because it creates the worker and queues
 * codec setup. start then queues a task that either reports a setup error or enters the pump loop.
 * Each pump pass moves data from extractor to decoder, then to a 16-bit PCM copy (down-mixed to
 * stereo and linearly resampled when needed), then to the encoder, and finally hands copied
 * encoded frames to the listener before reposting itself. The audio timestamp shared through
 * avSyncer throttles audio when it runs ahead of video.
 */
package app.transcode

import elnetia.AudioTrackCallback
import elnetia.EncodedFrame
import elnetia.TrackType
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * The extractor is owned here: releaseCodecs releases it, both on teardown and after a failed
 * setup. From avSyncer, pump reads both timestamps and drainEncoder writes audioPtsMs.
 */
class AudioTranscoder(
    private val extractor: MediaExtractor,
    private val avSyncer: AvSyncClock,
) {
    // worker thread
    private var handler: TaskHandler? = null
    /**
     * Assigned only inside startOnWorker. pump and drainEncoder call it without an isInitialized
     * check, so the loop must not run before start has been processed.
     */
    private lateinit var listener: AudioTrackCallback
    /**
     * Holds the setup failure message, because no listener exists yet when initOnWorker runs.
     * startOnWorker delivers it through onAudioError instead of starting the loop.
     */
    private var initError: String? = null

    // codecs
    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null

    /**
     * Set once feedDecoder has queued the EOS input buffer. From then on pump stops feeding the
     * decoder.
     */
    private var sourceEos = false
    /**
     * Set when the decoder emits its EOS output. pump stops calling drainDecoder afterwards.
     */
    private var decoderDrained = false
    private var encoderDrained = false
    /**
     * True from the decoder's EOS output until an EOS flag reaches the encoder. That happens
     * either on feedEncoder's last data chunk or as the empty buffer pump queues once no
     * frame-sized PCM remains.
     */
    private var encoderEosPending = false
    /**
     * A frame is one stereo 16-bit pair of 4 bytes, and input timestamps are derived from this
     * count. After 22050 frames the next PTS is 22050 * 1000000 / 44100 = 500000 µs.
     */
    private var frameCount = 0L // total PCM frames fed to encoder
    /**
     * Seeded when start is processed and refreshed only after a non-empty encoded frame is
     * delivered, so time before start does not count.
     */
    private var lastOutputTime = 0L // watchdog: last time encoder produced output
    /**
     * Converted PCM waiting for encoder input buffers. drainDecoder replaces it only once fewer
     * than 4 bytes remain, so each decoder output is queued before the next is converted.
     */
    private var pendingBuffer: ByteBuffer? = null
    /**
     * Marks pendingBuffer as the decoder's last output, so feedEncoder attaches
     * BUFFER_FLAG_END_OF_STREAM to the chunk that empties it.
     */
    private var pendingEos = false

    /**
     * Extractor track index. It stays -1 until initCodecs finds an audio track.
     */
    private var audioTrack = -1
    /**
     * Track-format rate and channel count, defaulting to the targets when the format lacks them.
     * After setup they serve only as fallbacks when a decoder output format is missing those keys.
     */
    private var sampleRate = TargetAudioSampleRate
    private var channelCount = TargetAudioChannelCount

    /**
     * Reused for every dequeue, so its fields hold only until the next dequeueOutputBuffer on the
     * same codec.
     */
    private val decoderInfo = MediaCodec.BufferInfo()
    private val encoderInfo = MediaCodec.BufferInfo()

    /**
     * Returns without any callback when startThread has not run or release has cleared the
     * handler. Because the looper runs tasks in order, startOnWorker sees the outcome of the
     * initOnWorker task posted earlier.
     */
    internal fun start(listener: AudioTrackCallback) {
        val h = handler ?: return
        h.post { startOnWorker(listener) }
    }

    /**
     * With a worker, teardown is queued on the worker thread that uses the codecs. Clearing
     * handler makes later start calls return at once and stops pump from posting further passes.
     * Without a worker, codecs are released on the calling thread.
     */
    fun release() {
        Log.i(TAG, "Releasing audio transcoder")
        val h = handler
        if (h != null) {
            h.postFinal { releaseCodecs(); h.quit() }
            handler = null
        } else {
            releaseCodecs()
        }
        Log.i(TAG, "Audio transcoder released")
    }

    /**
     * Must run before start, since start needs handler. Codec setup is the first task queued on
     * the new worker.
     */
    fun startThread() {
        val thread = HandlerThread("AudioTranscodeThread")
        thread.start()
        val h = TaskHandler(thread.looper)
        handler = h
        h.post { initOnWorker() }
    }

    /**
     * Catches every Throwable so that a failed setup is kept for reporting. releaseCodecs then
     * frees whatever was created, including the extractor.
     */
    private fun initOnWorker() {
        try {
            initError = null
            initCodecs()
        } catch (exc: Throwable) {
            initError = exc.message ?: "Unknown init error"
            Log.e(TAG, "Failed to initialize audio transcoder: $initError")
            releaseCodecs()
        }
    }

    /**
     * Stores the listener, then either reports the stored setup error or starts the loop with a
     * fresh watchdog time.
     */
    private fun startOnWorker(listener: AudioTrackCallback) {
        this.listener = listener
        // Initialization already failed; report it now
        val err = initError
        if (err != null) {
            listener.onAudioError(err)
            return
        }
        try {
            lastOutputTime = SystemClock.elapsedRealtime()
            pump()
        } catch (exc: Throwable) {
            val errorMsg = exc.message ?: "Unknown start error"
            Log.e(TAG, "Audio transcoding failed: $errorMsg")
            if (this::listener.isInitialized) {
                this.listener.onAudioError(errorMsg)
            }
        }
    }

    /**
     * Throws when there is no audio track or a codec call fails, and initOnWorker turns that into
     * initError. For example, a 48000 Hz 6-channel track records inRate 48000 and channels 6, so
     * later output is both down-mixed and resampled.
     */
    private fun initCodecs() {
        val audioTrack = MediaTracks.findTrack(extractor, "audio/")
        this.audioTrack = audioTrack
        if (audioTrack < 0) {
            throw IllegalStateException("No audio track found in extractor")
        }
        extractor.selectTrack(audioTrack)

        val inputFormat = extractor.getTrackFormat(this.audioTrack)
        val decoderMime = inputFormat.getString(MediaFormat.KEY_MIME) ?: "audio/unknown"
        sampleRate = MediaTracks.intOf(inputFormat, MediaFormat.KEY_SAMPLE_RATE, TargetAudioSampleRate)
        channelCount = MediaTracks.intOf(inputFormat, MediaFormat.KEY_CHANNEL_COUNT, TargetAudioChannelCount)

        // Each codec is kept before it is configured, so releaseCodecs frees it if that throws.
        val d = MediaCodec.createDecoderByType(decoderMime)
        decoder = d
        d.configure(inputFormat, null, null, 0)
        d.start()

        // The encoder format is fixed to the target rate and channel count whatever the source is.
        // drainDecoder's mix-down and resampling bring decoder PCM into that shape.
        val encoderMime = MediaFormat.MIMETYPE_AUDIO_AAC
        val outputFormat =
            MediaFormat.createAudioFormat(encoderMime, TargetAudioSampleRate, TargetAudioChannelCount).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, AacBitRate)
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                // Requests 16384-byte input buffers, which hold 4096 stereo frames. feedEncoder
                // sizes chunks by the buffer the codec actually returns.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            }

        val e = MediaCodec.createEncoderByType(encoderMime)
        encoder = e
        e.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        e.start()

        // The resample state starts from the track format; drainDecoder replaces these values if the
        // decoder reports a different output format.
        resampleState.inRate = sampleRate
        resampleState.channels = channelCount
        // history=null forces re-seed from first decoder output
        resampleState.history = null
        resampleState.phase = 0.0

        Log.i(TAG, "Initialized audio transcoder")
    }

    /**
     * Runs one pass of the loop; every dequeue uses a zero timeout, so a pass never waits on a
     * codec. Stage order matters: the decoder is drained only after earlier PCM has gone to the
     * encoder, and encoder EOS also waits for that PCM. The pass reposts itself at once if
     * anything moved, or after a short delay if not.
     */
    private fun pump() {
        try {
            // done — exit without rescheduling
            if (encoderDrained) {
                Log.i(TAG, "Audio transcoding completed")
                // Returns without reposting, which ends the loop after end of stream is reported.
                listener.onAudioSample(EncodedFrame.END_OF_STREAM_AUDIO)
                return
            }

            // Watchdog: fail if the encoder has produced no output for too long
            val stallMs = SystemClock.elapsedRealtime() - lastOutputTime
            // This exception, like any other, lands in the catch below, which reports onAudioError
            // and stops reposting.
            if (stallMs > 15_000) {
                error("Audio encoder stuck: no output for ${stallMs}ms")
            }

            // Back-pressure: slow down if audio PTS is too far ahead of video
            val vPts = avSyncer.videoPtsMs.get()
            val aPts = avSyncer.audioPtsMs.get()
            if (vPts != Long.MIN_VALUE && aPts != Long.MIN_VALUE) {
                val diff = aPts - vPts
                if (diff > 500) {
                    val sleepMs = ((diff - 500) / 100).coerceIn(1L, 50L)
                    try {
                        // Sleeps on the worker thread itself, which delays every queued task. An
                        // interrupt is swallowed and the pass continues.
                        Thread.sleep(sleepMs)
                    } catch (_: Throwable) {
                    }
                }
            }

            // Skip draining the decoder while converted PCM is still pending for the encoder
            var madeProgress = false

            if (!sourceEos) {
                // At most one compressed sample goes to the decoder per pass.
                madeProgress = feedDecoder() || madeProgress
            }

            // A remainder under 4 bytes cannot form a frame, so it does not block decoding;
            // feedEncoder rounds it to zero and never sends it. Read at each use, as the calls
            // below change pendingBuffer.
            fun hasPending() = pendingBuffer.let { it != null && it.remaining() >= 4 }

            if (!decoderDrained && !hasPending()) {
                // At most one decoder output is converted per pass.
                madeProgress = drainDecoder() || madeProgress
            }

            madeProgress = feedEncoder() || madeProgress

            // Decoder reached EOS and no PCM is pending: signal EOS to the encoder
            if (encoderEosPending && !hasPending()) {
                // The EOS buffer is empty and stamped with the next frame's timestamp. If no input
                // buffer is free, the flag stays pending for a later pass.
                encoder?.let { enc ->
                    val idx = enc.dequeueInputBuffer(0L)
                    if (idx >= 0) {
                        val ptsUs = (frameCount * 1_000_000L) / TargetAudioSampleRate
                        enc.queueInputBuffer(idx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        encoderEosPending = false
                        Log.i(TAG, "Audio encoder EOS signal queued")
                        madeProgress = true
                    }
                }
            }

            madeProgress = drainEncoder() || madeProgress

            // An idle pass waits briefly before retrying instead of spinning. If posting fails it
            // is only logged, and then no further pass is scheduled.
            if (!madeProgress) {
                try {
                    handler?.postDelayed({ pump() }, 1)
                } catch (exc: Throwable) {
                    Log.e("CustomHandler", "postDelayedTask failed.", exc)
                }
            } else {
                handler?.post { pump() }
            }
        } catch (exc: Throwable) {
            // Reaching here ends the loop: nothing is reposted, and the listener gets the message
            // if it has been set.
            val errorMsg = exc.message ?: "Unknown error"
            Log.e(TAG, "Audio transcoding failed: $errorMsg")
            if (::listener.isInitialized) {
                listener.onAudioError(errorMsg)
            }
        }
    }

    /**
     * Returns true when an input buffer was queued, whether with data or EOS. Returns false when
     * no decoder input buffer was free.
     */
    private fun feedDecoder(): Boolean {
        val dec = decoder ?: return false
        val inputIndex = dec.dequeueInputBuffer(0L)
        if (inputIndex < 0) {
            return false
        }

        val inputBuffer = dec.getInputBuffer(inputIndex) ?: return false

        // A negative size means the selected track has no more samples. The EOS buffer then
        // carries no data and a zero timestamp.
        val sampleSize = extractor.readSampleData(inputBuffer, 0)
        if (sampleSize < 0) {
            dec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            sourceEos = true
            Log.i(TAG, "Reached end of source audio stream, send EOS to audio decoder")
        } else {
            // sampleTime is read as a call argument before advance moves on to the next sample.
            dec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
            extractor.advance()
        }
        return true
    }

    /**
     * Returns true when the decoder reported a format change or yielded any buffer, and false when
     * it had nothing. Each data buffer is copied out and, when the current format differs from the
     * target, down-mixed to stereo and/or resampled to 44100 Hz before being stored as
     * pendingBuffer.
     */
    private fun drainDecoder(): Boolean {
        val dec = decoder ?: return false
        val outputIndex = dec.dequeueOutputBuffer(decoderInfo, 0L)

        // The decoder's actual output format replaces the track-format values used for conversion,
        // so interpolation does not bridge samples from the old format.
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            val newFormat = dec.outputFormat
            val newRate = MediaTracks.intOf(newFormat, MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            val newChannels = MediaTracks.intOf(newFormat, MediaFormat.KEY_CHANNEL_COUNT, channelCount)
            resampleState.inRate = newRate
            resampleState.channels = newChannels
            // Reset history and phase for the new format
            resampleState.history = null
            resampleState.phase = 0.0
            return true
        }

        if (outputIndex < 0) {
            return false
        }

        val eos = (decoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

        // Empty frames (e.g. EOS markers) carry no PCM
        val raw = if (decoderInfo.size > 0) dec.getOutputBuffer(outputIndex) else null
        var out: ByteBuffer? = null

        if (raw != null) {
            // Copy PCM: decoder buffer recycles on releaseOutputBuffer
            raw.position(decoderInfo.offset)
            raw.limit(decoderInfo.offset + decoderInfo.size)

            // Little-endian order matters here: the asShortBuffer views below inherit it, so the
            // PCM is read as 16-bit little-endian samples.
            val copy = ByteBuffer.allocate(decoderInfo.size).order(ByteOrder.LITTLE_ENDIAN)
            copy.put(raw)
            copy.flip()
            // The decoder buffer is returned right after copying, before any conversion work.
            dec.releaseOutputBuffer(outputIndex, false)
            val curChannels = resampleState.channels
            val needsMixdown = curChannels != TargetAudioChannelCount
            val needsResample = resampleState.inRate != TargetAudioSampleRate

            if (needsMixdown || needsResample) {
                // --- 1. Channel Mix-Down ---
                var pcm = copy
                if (needsMixdown) {
                    val minus3dBGain = 0.7071f // -3dB for power-preserving downmix
                    val lfeGain = 0.5f // LFE scaling for 5.1/7.1

                    val sb = pcm.asShortBuffer()
                    val inSamplesCount = sb.remaining()
                    val inShorts = ShortArray(inSamplesCount)
                    sb.get(inShorts)

                    // Counts whole frames in the buffer. For example, 6144 shorts of 5.1 give 1024
                    // frames and 2048 output shorts, which is 4096 bytes.
                    val frames = inSamplesCount / curChannels
                    val outShorts = ShortArray(frames * 2)

                    if (curChannels == 1) {
                        // Mono to Stereo
                        for (i in 0 until frames) {
                            val s = inShorts[i]
                            outShorts[i * 2] = s
                            outShorts[i * 2 + 1] = s
                        }
                    } else if (curChannels == 2) {
                        // Stereo (fast path)
                        System.arraycopy(inShorts, 0, outShorts, 0, inSamplesCount)
                    } else if (curChannels > 2) {
                        // Multichannel (4.0, 5.0, 5.1, 7.1, etc.)
                        for (i in 0 until frames) {
                            val base = i * curChannels
                            // Worked 5.1 example with L=1000, R=0, C=2000, LFE=1000 and Ls=Rs=0:
                            // centerMix = 1000*0.5 + 2000*0.7071 = 1914.2. So l = 2914.2 and r =
                            // 1914.2, stored as 2914 and 1914 after truncation.
                            var l = inShorts[base].toFloat()
                            var r = inShorts[base + 1].toFloat()

                            // Channel order: L, R, C, LFE, Ls, Rs, ...
                            when (curChannels) {
                                4 -> { // 4.0 (L, R, Ls, Rs)
                                    l += inShorts[base + 2] * minus3dBGain
                                    r += inShorts[base + 3] * minus3dBGain
                                }
                                5 -> { // 5.0 (L, R, C, Ls, Rs)
                                    val centerMix = inShorts[base + 2] * minus3dBGain
                                    l += centerMix + inShorts[base + 3] * minus3dBGain
                                    r += centerMix + inShorts[base + 4] * minus3dBGain
                                }
                                6 -> { // 5.1 (L, R, C, LFE, Ls, Rs)
                                    // Index 3 is LFE, mixed in at half level
                                    val centerMix =
                                        inShorts[base + 3] * lfeGain + inShorts[base + 2] * minus3dBGain
                                    l += centerMix + inShorts[base + 4] * minus3dBGain
                                    r += centerMix + inShorts[base + 5] * minus3dBGain
                                }
                                8 -> { // 7.1 (L, R, C, LFE, Ls, Rs, Lb, Rb)
                                    // Index 3 is LFE, mixed in at half level
                                    val centerMix =
                                        inShorts[base + 3] * lfeGain + inShorts[base + 2] * minus3dBGain
                                    // Side Channels
                                    val sideL = inShorts[base + 4] * minus3dBGain
                                    val sideR = inShorts[base + 5] * minus3dBGain
                                    // Back Channels
                                    val backL = inShorts[base + 6] * minus3dBGain
                                    val backR = inShorts[base + 7] * minus3dBGain

                                    l += backL + (sideL + centerMix)
                                    r += backR + (sideR + centerMix)
                                }
                                else -> {
                                    // Generic "Spread" Mix for other layouts:
                                    // even-indexed extra channels go to L, odd-indexed to R
                                    for (c in 2 until curChannels) {
                                        val sample = inShorts[base + c].toFloat() * minus3dBGain
                                        if (c % 2 == 0) l += sample else r += sample
                                    }
                                }
                            }

                            // Hard Clip to prevent integer overflow (wrapping)
                            outShorts[i * 2] = l.coerceIn(-32768f, 32767f).toInt().toShort()
                            outShorts[i * 2 + 1] = r.coerceIn(-32768f, 32767f).toInt().toShort()
                        }
                    } else {
                        // Non-positive channel counts: nothing to copy
                        val copyChannels = min(2, curChannels)
                        for (i in 0 until frames) {
                            val inBase = i * curChannels
                            val outBase = i * 2
                            if (copyChannels >= 1) outShorts[outBase] = inShorts[inBase]
                            if (copyChannels >= 2) outShorts[outBase + 1] = inShorts[inBase + 1]
                        }
                    }
                    // Allocates frames * 2 channels * 2 bytes. The explicit position and limit
                    // expose the whole stereo data to the resample step or feedEncoder.
                    val newBuf = ByteBuffer.allocate(frames * 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
                    newBuf.asShortBuffer().put(outShorts, 0, outShorts.size)
                    newBuf.position(0)
                    newBuf.limit(outShorts.size * 2)
                    pcm = newBuf
                }

                // --- 2. Linear Resample ---
                if (needsResample) {
                    val sb = pcm.asShortBuffer()
                    // After any mix-down the data is stereo, so two shorts make one frame.
                    val inFrames = sb.remaining() / 2 // Stereo input

                    if (inFrames != 0) {
                        val inShorts = ShortArray(inFrames * 2)
                        sb.get(inShorts)

                        // History management:
                        // We need 1 previous frame to bridge the gap between buffers.
                        if (resampleState.history == null) {
                            // First run: seed history with current frame to minimize start-click
                            resampleState.history = ShortArray(2).apply {
                                this[0] = inShorts[0]; this[1] = inShorts[1]
                            }
                        }

                        // Input frames advanced per output frame. 48000 Hz gives step ≈ 1.08844,
                        // which downsamples. 22050 Hz gives 0.5, producing two output frames per
                        // input frame.
                        val step = resampleState.inRate.toDouble() / TargetAudioSampleRate
                        var inPos = resampleState.phase // Position relative to inShorts[0]

                        // Estimate output size: (Duration / ratio) + margin
                        val maxOutFrames = ((inFrames - inPos) / step + 1).toInt()
                        val outShorts = ShortArray(maxOutFrames * 2)
                        var outCount = 0

                        // Pre-capture history refs for speed
                        val histL = resampleState.history!![0]
                        val histR = resampleState.history!![1]

                        // Resample Loop
                        while (inPos < inFrames) {
                            val idx0 = inPos.toInt() // Floor
                            val frac = (inPos - idx0).toFloat()

                            // Linear Interpolation (Per Channel)
                            // Sample A (Past) is either History (if idx0 is 0) or Input (if idx0 > 0)
                            // Sample B (Future) is always Input (since idx0 < inFrames)

                            // Left Channel
                            val l0 = if (idx0 == 0) histL else inShorts[(idx0 - 1) * 2]
                            val l1 = inShorts[idx0 * 2] // Safe because idx0 < inFrames
                            outShorts[outCount++] =
                                (l0 + frac * (l1 - l0))
                                    .toInt()
                                    .coerceIn(-32768, 32767)
                                    .toShort()

                            // Right Channel
                            val r0 = if (idx0 == 0) histR else inShorts[(idx0 - 1) * 2 + 1]
                            val r1 = inShorts[idx0 * 2 + 1]
                            outShorts[outCount++] =
                                (r0 + frac * (r1 - r0))
                                    .toInt()
                                    .coerceIn(-32768, 32767)
                                    .toShort()

                            inPos += step
                        }

                        // Carries the overshoot into the next buffer. In the example above the
                        // loop ends at 941 * 1.08844 ≈ 1024.22, so the next buffer starts at phase
                        // ≈ 0.22.
                        resampleState.phase = inPos - inFrames

                        val finalShorts = outShorts.copyOf(outCount)

                        // The last input frame becomes the past sample for idx0 = 0 in the next
                        // buffer.
                        resampleState.history!![0] = inShorts[(inFrames - 1) * 2]
                        resampleState.history!![1] = inShorts[(inFrames - 1) * 2 + 1]

                        val newBuf =
                            ByteBuffer.allocate(finalShorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                        newBuf.asShortBuffer().put(finalShorts, 0, finalShorts.size)
                        newBuf.position(0)
                        newBuf.limit(finalShorts.size * 2)
                        pcm = newBuf
                    }
                }
                out = pcm
            } else {
                out = copy
            }
            // Replaces the previous pending buffer. pendingEos is set together with it, so EOS
            // belongs to this conversion.
            pendingBuffer = out
            pendingEos = eos
        } else {
            // Returned without touching pendingBuffer or pendingEos, so EOS for a data-less final
            // output is signalled by pump's empty encoder buffer.
            dec.releaseOutputBuffer(outputIndex, false)
        }

        // encoderEosPending is raised even when this buffer carried data. feedEncoder clears it
        // again if the EOS flag goes out with the final chunk.
        if (eos) {
            decoderDrained = true
            encoderEosPending = true
            Log.i(TAG, "Audio decoder drained to end of stream")
        }

        return true
    }

    /**
     * Moves as much pending PCM as free encoder input buffers allow, one chunk per buffer. Returns
     * whether any chunk was queued.
     */
    private fun feedEncoder(): Boolean {
        var pending = pendingBuffer ?: return false
        val enc = encoder ?: return false

        var madeProgress = false
        while (pending.hasRemaining()) {
            val eos = pendingEos

            val inputIndex = enc.dequeueInputBuffer(0L)
            if (inputIndex < 0) break

            val inputBuffer = enc.getInputBuffer(inputIndex)
            if (inputBuffer == null) break

            inputBuffer.clear()
            // Example with 4096-byte buffers: 10000 pending bytes go out as 4096, 4096, then 1808.
            // A 1810-byte remainder would send 1808 and leave 2 bytes.
            var chunkSize = min(pending.remaining(), inputBuffer.remaining())
            chunkSize = (chunkSize / 4) * 4 // align to PCM S16 block
            if (chunkSize != 0) {
                val savedLimit = pending.limit()
                // The temporary limit makes put copy exactly chunkSize bytes and advance pending's
                // position. Restoring the limit keeps the rest readable.
                pending.limit(pending.position() + chunkSize)
                inputBuffer.put(pending)
                pending.limit(savedLimit)
            }

            // Less than one full 4-byte frame fits
            if (chunkSize == 0) break

            val isLast = !pending.hasRemaining()
            val flags = if (isLast && eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            // Timestamp of the first frame in this chunk, taken before frameCount is advanced.
            // With frameCount 1024, ptsUs = 1024000000 / 44100 = 23219.
            val ptsUs = (frameCount * 1_000_000L) / TargetAudioSampleRate
            enc.queueInputBuffer(inputIndex, 0, chunkSize, ptsUs, flags)

            if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                // EOS went out with the last data chunk
                encoderEosPending = false
            }
            frameCount += chunkSize / 4
            madeProgress = true
        }
        return madeProgress
    }

    /**
     * Returns true when a format change or a non-empty encoded frame was delivered. It makes at
     * most 10 dequeues per call, so the remaining output waits for the next pass.
     */
    private fun drainEncoder(): Boolean {
        val enc = encoder ?: return false

        var madeProgress = false
        var loops = 0
        while (loops < 10) {
            loops++
            val outputIndex = enc.dequeueOutputBuffer(encoderInfo, 0L)
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break
            }

            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val outputFormat = enc.outputFormat
                Log.i(TAG, "Received audio encoder output format: $outputFormat")
                // Passed to the listener, after which the dequeue loop continues.
                listener.onAudioFormatChanged(outputFormat)
                madeProgress = true
                continue
            }

            // Skip deprecated INFO_OUTPUT_BUFFERS_CHANGED
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                continue
            }

            if (outputIndex < 0) {
                break
            }

            // A null buffer is released and skipped, and it still counts toward the 10-dequeue
            // cap.
            val outputBuffer = enc.getOutputBuffer(outputIndex)
            if (outputBuffer == null) {
                enc.releaseOutputBuffer(outputIndex, false)
                continue
            }

            val eos = (encoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

            if (encoderInfo.size != 0 || eos) {
                if (encoderInfo.size > 0) {
                    outputBuffer.position(encoderInfo.offset)
                    outputBuffer.limit(encoderInfo.offset + encoderInfo.size)
                    // The codec buffer is copied into a new direct buffer so it can be released
                    // right away. The new BufferInfo uses offset 0 to match that copy while
                    // keeping the size, time and flags.
                    val outBuffer = ByteBuffer.allocateDirect(encoderInfo.size)
                    outBuffer.put(outputBuffer)
                    outBuffer.flip()
                    val bufferInfo =
                        MediaCodec.BufferInfo().apply {
                            set(0, encoderInfo.size, encoderInfo.presentationTimeUs, encoderInfo.flags)
                        }
                    val audioPtsMs = bufferInfo.presentationTimeUs / 1000
                    // Publishes the latest audio time for pump's back-pressure check.
                    avSyncer.audioPtsMs.set(audioPtsMs)
                    val encodedFrame =
                        EncodedFrame(
                            data = outBuffer,
                            bufferInfo = bufferInfo,
                            isEndOfStream = false,
                            trackType = TrackType.AUDIO,
                            timestampMs = audioPtsMs,
                        )
                    // Data frames carry isEndOfStream false. End of stream is reported separately
                    // by pump once encoderDrained is set.
                    listener.onAudioSample(encodedFrame)
                    lastOutputTime = SystemClock.elapsedRealtime()
                    madeProgress = true
                }
                enc.releaseOutputBuffer(outputIndex, false)
                if (eos) {
                    // The next pass sees encoderDrained, sends END_OF_STREAM_AUDIO and stops.
                    encoderDrained = true
                    Log.i(TAG, "Audio encoder drained to end of stream")
                    break
                }
            } else {
                Log.e(TAG, "Audio encoder output size is 0 but not EOS")
                enc.releaseOutputBuffer(outputIndex, false)
            }
        }
        return madeProgress
    }

    /**
     * Each step has its own catch, so one failure does not skip the rest. The codec fields are
     * nulled, so a repeated call skips the codecs. The extractor release is attempted on every
     * call, with any exception swallowed.
     */
    private fun releaseCodecs() {
        try {
            decoder?.stop()
        } catch (_: Throwable) {
        }
        try {
            decoder?.release()
        } catch (_: Throwable) {
        }
        decoder = null

        try {
            encoder?.stop()
        } catch (_: Throwable) {
        }
        try {
            encoder?.release()
        } catch (_: Throwable) {
        }
        encoder = null

        try {
            extractor.release()
        } catch (_: Throwable) {
        }
    }

    /**
     * Conversion state set by initCodecs and drainDecoder: input rate and channel count, one frame
     * of history, and the fractional read position carried between buffers.
     */
    private val resampleState = ResampleState()

    companion object {
        private const val TAG = "ElneTia"
        // The encoder's fixed format. Decoder PCM that differs from it is converted to these
        // values before encoding.
        private const val TargetAudioSampleRate = 44100
        private const val TargetAudioChannelCount = 2
        internal const val AacBitRate = 64_000
    }
}
