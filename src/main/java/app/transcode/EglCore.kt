/*
 * Sets up an EGL display, an RGBA8888 OpenGL ES 2 config and a context as soon as it is
 * constructed, throwing IllegalStateException if any step fails. A caller then attaches one window
 * surface, stamps presentation times and swaps frames onto it. release() tears everything down in
 * reverse order and also releases the attached Surface, so the object owns that Surface from
 * createWindowSurface on.
 */
package app.transcode

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

class EglCore {
    internal var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    internal var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private val config: EGLConfig?
    internal var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    var surface: Surface? = null

    init {
        // 获取默认的 Display
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw IllegalStateException("Unable to get EGL14 display")
        }

        // 初始化 EGL
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw IllegalStateException("Unable to initialize EGL14")
        }

        // 选择 EGLConfig
        val attribList = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        )
        // The one-slot array takes at most the first matching config, and a successful call can
        // still report zero matches, which is checked next.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.size, numConfigs, 0)) {
            throw IllegalStateException("Unable to find a suitable EGLConfig")
        }
        if (numConfigs[0] <= 0) {
            throw IllegalStateException("No EGLConfig available")
        }
        config = configs[0]

        // 创建 EGL 上下文
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        // Failure here is detected through eglGetError rather than by inspecting the returned
        // handle.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        checkEglError("eglCreateContext")
    }

    /**
     * Keeping the Surface lets release() free it along with the EGL surface.
     */
    fun createWindowSurface(surface: Surface) {
        eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        checkEglError("eglCreateWindowSurface")
        this.surface = surface
    }

    /**
     * Tags the frame submitted by the next swapBuffers with a timestamp in nanoseconds, through
     * the Android presentation-time extension.
     */
    fun setPresentationTime(nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs)
    }

    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, eglSurface)

    /**
     * The context is unbound before the surface and context are destroyed, then the thread's EGL
     * state is released and the display terminated. Handles are reset afterwards, so a second call
     * skips the EGL block.
     */
    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, eglSurface)
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context)
            }
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }

        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        surface?.release()
        surface = null
    }

    companion object {
        /**
         * Reads and clears the calling thread's last EGL error; anything other than EGL_SUCCESS
         * becomes an exception carrying the code in hex.
         */
        fun checkEglError(operation: String) {
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                throw IllegalStateException("$operation: EGL error: 0x" + Integer.toHexString(error))
            }
        }
    }
}
