/*
 * create runs the whole job on one new thread, and EglSurface keeps its GL context current there
 * for every GL call in render. The loop feeds the decoder from the extractor and waits for each
 * decoded frame to reach the SurfaceTexture. It then draws the frame through GPUImageExtTexFilter
 * and the chosen filter into the encoder's surface, stamped with the frame's time, and drains the
 * encoder into the muxer. Audio is copied only after video ends. setFilter and setOnFinishListener
 * take effect only if called before create.
 */
package com.velnetia.omocam.utils.video

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.velnetia.omocam.utils.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil

/**
 * Renders a video through a GPUImage filter into a new mp4 off screen: decoder -> OES texture ->
 * filter -> H.264 encoder, audio copied as it is. The finish listener runs on the worker thread
 * when done, also after a failure; a failed render leaves no output file.
 */
class GpuVideo(private val inputPath: String, private val outputPath: String) {
    /**
     * The default is a plain GPUImageFilter, which passes frames through unchanged.
     */
    private var filter: GPUImageFilter = GPUImageFilter()
    private var onFinish: () -> Unit = {}

    fun setFilter(filter: GPUImageFilter) {
        this.filter = filter
    }

    fun setOnFinishListener(listener: () -> Unit) {
        onFinish = listener
    }

    fun create() {
        Thread({
            try {
                render()
            } catch (e: Throwable) {
                // Any Throwable, errors included, is logged with the input path. File.delete just
                // returns false if no file was made.
                Logger.e(TAG, "render $inputPath: ${e.message}", e)
                File(outputPath).delete()
            }
            onFinish()
        }, "GpuVideo").start()
    }

    private fun render() {
        val extractor = MediaExtractor().apply { setDataSource(inputPath) }
        // The first track whose MIME starts with "video/". If there is none the render aborts, and
        // create's catch turns that into a failed finish.
        val videoTrack = findTrack(extractor, "video/") ?: throw IllegalArgumentException("no video track")
        val inFormat = extractor.getTrackFormat(videoTrack)
        val width = inFormat.getInteger(MediaFormat.KEY_WIDTH)
        val height = inFormat.getInteger(MediaFormat.KEY_HEIGHT)
        extractor.selectTrack(videoTrack)

        val encoder = MediaCodec.createEncoderByType(MIME)
        encoder.configure(MediaFormat.createVideoFormat(MIME, width, height).apply {
            // With surface input, frames reach the encoder only by drawing into its input surface.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            // Eight times the pixel count, so 1920x1080 gives 16,588,800 bits per second.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 8)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            // One key frame per second, at the declared 30 fps.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface must exist before encoder.start, and the context it makes current must
        // exist before any GL call below.
        val egl = EglSurface(encoder.createInputSurface())
        encoder.start()

        // The frame callback runs on this separate looper, because the render thread blocks in
        // frameLock.wait.
        val frames = HandlerThread("GpuVideo-frames").apply { start() }
        val frameLock = Object()
        var frameAvailable = false
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Created on a texture of the current context, so updateTexImage below works on this
        // thread.
        val surfaceTexture = SurfaceTexture(textures[0])
        surfaceTexture.setOnFrameAvailableListener({
            synchronized(frameLock) { frameAvailable = true; frameLock.notifyAll() }
        }, Handler(frames.looper))
        val decoderSurface = Surface(surfaceTexture)
        // The decoder writes straight into decoderSurface. Releasing an output buffer with render
        // true sends that frame to the SurfaceTexture.
        val decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!)
        decoder.configure(inFormat, decoderSurface, null, 0)
        decoder.start()

        val extTex = GPUImageExtTexFilter()
        // The external-texture filter must come first, so the chosen filter receives an ordinary
        // 2D texture.
        val group = GPUImageFilterGroup().apply { addFilter(extTex); addFilter(filter) }
        group.ifNeedInit()
        // Framebuffers and viewport use the video's own size, matching the encoder surface.
        group.onOutputSizeChanged(width, height)
        GLES20.glViewport(0, 0, width, height)
        val cube = floatBuffer(GPUImageRenderer.CUBE)
        val texCoords = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION)
        val texMatrix = FloatArray(16)

        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The rotation tag is copied so the output plays the same way up; the pixels themselves
        // stay unrotated.
        if (inFormat.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(inFormat.getInteger(MediaFormat.KEY_ROTATION))
        // A second extractor reads audio on its own, leaving the first on the video track.
        val audioExtractor = MediaExtractor().apply { setDataSource(inputPath) }
        val audioTrack = findTrack(audioExtractor, "audio/")
        // These stay -1 until the encoder reports its output format; video samples before that are
        // not written.
        var muxVideo = -1
        var muxAudio = -1
        val info = MediaCodec.BufferInfo()
        try {
            var inputDone = false
            var decodeDone = false
            var encodeDone = false
            while (!encodeDone) {
                if (!inputDone) {
                    // TIMEOUT is in microseconds, so each pass waits at most 10 ms for a free
                    // input buffer.
                    val index = decoder.dequeueInputBuffer(TIMEOUT)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        // A negative size means no samples are left; an empty buffer flagged end
                        // of stream tells the decoder so.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // The sample's time travels with the decoded frame into pts below.
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                if (!decodeDone) {
                    val index = decoder.dequeueOutputBuffer(info, TIMEOUT)
                    if (index >= 0) {
                        // A buffer of size 0, such as a bare end-of-stream marker, is released
                        // without rendering.
                        val render = info.size > 0
                        // Read into a local here because the encoder drain below reuses info.
                        val pts = info.presentationTimeUs
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) decodeDone = true
                        decoder.releaseOutputBuffer(index, render)
                        if (render) {
                            synchronized(frameLock) {
                                // Waits up to FRAME_WAIT (2.5 s) for the listener. If the frame
                                // still hasn't come, check throws and the render fails.
                                if (!frameAvailable) frameLock.wait(FRAME_WAIT)
                                check(frameAvailable) { "no decoded frame arrived" }
                                // Cleared so the next wait stops for the next frame.
                                frameAvailable = false
                            }
                            surfaceTexture.updateTexImage()
                            surfaceTexture.getTransformMatrix(texMatrix)
                            extTex.setTexMatrix(texMatrix)
                            group.onDraw(textures[0], cube, texCoords)
                            // Microseconds become nanoseconds: a pts of 33,333 us is stamped as
                            // 33,333,000 ns.
                            egl.swap(pts * 1000)
                        }
                        // After the last decoded frame the encoder learns no more input will come,
                        // and it later answers with its end-of-stream buffer.
                        if (decodeDone) encoder.signalEndOfInputStream()
                    }
                }
                // drain the encoder
                while (true) {
                    val index = encoder.dequeueOutputBuffer(info, TIMEOUT)
                    // Nothing ready within 10 ms ends this drain; other negative codes just loop
                    // again.
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Every track must be added before the muxer starts, so audio joins here
                        // with video, in the input's audio format unchanged.
                        muxVideo = muxer.addTrack(encoder.outputFormat)
                        if (audioTrack != null) muxAudio = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack))
                        muxer.start()
                    } else if (index >= 0) {
                        // Codec config data is not written as a sample; the muxer takes it from
                        // the output format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        // Buffers that arrive before the muxer starts are dropped but still
                        // released.
                        if (info.size > 0 && muxVideo >= 0) muxer.writeSampleData(muxVideo, encoder.getOutputBuffer(index)!!, info)
                        encoder.releaseOutputBuffer(index, false)
                        // The encoder's end of stream also ends the outer loop.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            encodeDone = true
                            break
                        }
                    }
                }
            }
            // Audio is copied only when a track exists and was added to the muxer.
            if (audioTrack != null && muxAudio >= 0) {
                audioExtractor.selectTrack(audioTrack)
                // Each sample is read from offset 0 into this 1 MiB (1,048,576 bytes) buffer and
                // written before the next read, so one buffer serves the whole copy.
                val buffer = ByteBuffer.allocate(1 shl 20)
                while (true) {
                    val size = audioExtractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // Time and flags come from the extractor, so samples keep their original
                    // timing and key-frame marks.
                    info.set(0, size, audioExtractor.sampleTime, audioExtractor.sampleFlags)
                    muxer.writeSampleData(muxAudio, buffer, info)
                    audioExtractor.advance()
                }
            }
            // stop finalises the mp4. If anything throws before it, finally still releases
            // everything.
            muxer.stop()
        } finally {
            muxer.release()
            // Runs before egl.release, so the context is still current while the group deletes its
            // GL objects.
            group.destroy()
            decoder.stop(); decoder.release()
            encoder.stop(); encoder.release()
            decoderSurface.release(); surfaceTexture.release()
            frames.quitSafely()
            egl.release()
            extractor.release(); audioExtractor.release()
        }
    }

    /**
     * The index of the first track whose MIME starts with prefix, or null. A track without a MIME
     * never matches.
     */
    private fun findTrack(extractor: MediaExtractor, prefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
        }

    private fun floatBuffer(values: FloatArray) =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values).position(0) }

    /** An EGL context current on this thread, drawing into the encoder's input surface. */
    private class EglSurface(private val surface: Surface) {
        private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        private val context: android.opengl.EGLContext
        private val eglSurface: android.opengl.EGLSurface

        init {
            val version = IntArray(2)
            // version receives the major and minor numbers at indices 0 and 1; a failed initialize
            // throws.
            check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
            val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
            val count = IntArray(1)
            // Asks for one RGB888 ES 2 config marked recordable, so its surface can feed an
            // encoder.
            EGL14.eglChooseConfig(display, intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
            ), 0, configs, 0, 1, count, 0)
            check(count[0] > 0) { "no EGL config" }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
            // The context becomes current on the calling thread, which is why render does all its
            // GL work there.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
        }

        fun swap(nanos: Long) {
            // The stamp must be set before the swap that submits the frame.
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos)
            EGL14.eglSwapBuffers(display, eglSurface)
        }

        fun release() {
            // Detaches first, since EGL defers destroying a surface or context that is still
            // current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, eglSurface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
            // The encoder's input surface is released last, once EGL no longer draws into it.
            surface.release()
        }
    }

    companion object {
        private const val TAG = "GpuVideo"
        private const val MIME = "video/avc"
        /**
         * Codec timeouts are in microseconds (10 ms). FRAME_WAIT is in milliseconds, as
         * Object.wait takes.
         */
        private const val TIMEOUT = 10_000L
        private const val FRAME_WAIT = 2_500L
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
