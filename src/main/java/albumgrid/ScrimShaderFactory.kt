package albumgrid

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable

/**
 * Vertical gradient from scrimStart at the top to scrimEnd at the bottom, sized to the drawable.
 */
class ScrimShaderFactory(private val scrimStart: Int, private val scrimEnd: Int) : ShapeDrawable.ShaderFactory() {

    override fun resize(width: Int, height: Int): Shader =
        LinearGradient(0f, 0f, 0f, height.toFloat(), scrimStart, scrimEnd, Shader.TileMode.CLAMP)
}
