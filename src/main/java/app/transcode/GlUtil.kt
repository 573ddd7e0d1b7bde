/*
 * Compiles a shader program that samples an external OES texture and draws it as a full-screen
 * quad, applying a caller-supplied texture transform to the texture coordinates. Construction
 * builds the vertex data and links the program, so it needs a current GL ES 2 context on the
 * calling thread. drawFrame then reuses the cached attribute and uniform locations on every call.
 * The companion helpers turn compile failures and GL errors into IllegalStateException.
 */
package app.transcode

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GlUtil {
    internal var program: Int = 0
    private var positionHandle: Int = 0
    private var texCoordHandle: Int = 0
    private var mvpMatrixHandle: Int = 0
    private var texMatrixHandle: Int = 0

    /**
     * A direct buffer in native byte order, because glVertexAttribPointer reads client-side arrays
     * from native memory.
     */
    private val vertexBuffer: FloatBuffer
    private val mvpMatrix = FloatArray(16)

    init {
        // 顶点坐标和纹理坐标
        val vertices = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f,  -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
            1f,   1f, 1f, 1f
        )
        // Each of the four rows is one vertex: clip-space x, y then texture s, t, so a row is 16
        // bytes. In strip order bottom-left, bottom-right, top-left, top-right, they form two
        // triangles covering the whole viewport.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        vertexBuffer.position(0)
        // mvpMatrix is private and set only here, so positions reach the shader unchanged.
        Matrix.setIdentityM(mvpMatrix, 0)
        setupProgram()
    }

    private fun setupProgram() {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // Deleting right after linking is allowed, because GL keeps attached shaders alive until
        // the program itself is deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        checkGlError("glLinkProgram")
        // Locations are looked up once here, since drawFrame runs for every frame.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMvpMatrix")
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
    }

    /** Draws the external (decoder) texture over the whole surface, through its transform matrix. */
    fun drawFrame(textureId: Int, transformMatrix: FloatArray) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, transformMatrix, 0)
        // Both attributes read the same buffer with a 16-byte stride: position starts at float 0
        // and the texture coordinate at float 2. That is why the buffer position moves before each
        // pointer call.
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertexBuffer.position(2)
        // Only two components are supplied for each vec4 attribute, so GL fills z = 0 and w = 1.
        // For example, the second vertex gives aTexCoord (1, 0, 0, 1), and w = 1 lets the
        // translation column of uTexMatrix take effect.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        checkGlError("glDrawArrays")
    }

    companion object {
        private const val VERTEX_SHADER = """
            uniform mat4 uMvpMatrix;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uMvpMatrix * aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }
        """

        /**
         * Returns the shader handle on success. On a failed compile it reads the info log, deletes
         * the shader and throws with that log in the message.
         */
        fun loadShader(type: Int, shaderCode: String): Int {
            val shader = GLES20.glCreateShader(type)
            checkGlError("glCreateShader type=$type")
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] != GLES20.GL_TRUE) {
                val error = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw IllegalStateException("Could not compile shader $type: $error")
            }
            return shader
        }

        /**
         * Reads and clears one pending GL error; any error becomes an IllegalStateException naming
         * the operation and the hex code.
         */
        fun checkGlError(operation: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                throw IllegalStateException("$operation: glError 0x${Integer.toHexString(error)}")
            }
        }
    }
}
