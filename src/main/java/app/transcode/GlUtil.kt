package app.transcode

import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GlUtil {
    private var program: Int = 0
    private var positionHandle: Int = 0
    private var texCoordHandle: Int = 0
    private var mvpMatrixHandle: Int = 0
    private var textureHandle: Int = 0

    private val vertexBuffer: FloatBuffer
    private val matrix = FloatArray(16)

    /**
     * Each vertex is x, y, u, v: a full-screen quad in clip space, with each texture corner
     * matched to it.
     */
    init {
        // 顶点坐标和纹理坐标
        val vertices = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f,  -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
            1f,   1f, 1f, 1f
        )
        // 16 floats × 4 bytes = 64 bytes, direct and in native order so GL can read it straight
        // from native memory.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        // put() left the position at 16. Rewind so reads start at the first vertex.
        vertexBuffer.position(0)
        Matrix.setIdentityM(matrix, 0)
    }

    companion object {
        fun loadShader(type: Int, shaderCode: String): Int {
            val shader = GLES20.glCreateShader(type)
            checkGlError("glCreateShader type=$type")
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] != GLES20.GL_TRUE) {
                val error = GLES20.glGetShaderInfoLog(shader)
                // Deleted on failure so the caller never receives a handle to a broken shader.
                GLES20.glDeleteShader(shader)
                throw IllegalStateException("Could not compile shader $type: $error")
            }
            return shader
        }

        fun checkGlError(operation: String) {
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                throw IllegalStateException("$operation: glError 0x${Integer.toHexString(error)}")
            }
        }
    }
}
