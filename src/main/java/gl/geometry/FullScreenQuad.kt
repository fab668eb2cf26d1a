/*
 * Draws a fixed quad spanning -1 to 1 on both axes as four 2D vertices in one glDrawArrays call.
 */
package gl.geometry

import android.opengl.GLES20
import app.buffer.BufferUtils
import app.gl.GlConstants
import app.resources.Axis
import java.nio.FloatBuffer

open class FullScreenQuad : BoundedVertexBuffer() {
    override val buffer: FloatBuffer = BufferUtils.allocate(QUAD_VERTICES.size).apply {
        put(QUAD_VERTICES)
        // After put, the position sits at the end; clear resets it to 0 and sets limit to
        // capacity, which vertexCount divides by 2.
        clear()
    }

    override fun draw() {
        Axis.trace("glDrawArrays start")
        GLES20.glDrawArrays(GlConstants.quadDrawMode, 0, vertexCount)
        Axis.trace("glDrawArrays end")
    }

    companion object {
        private val QUAD_VERTICES = floatArrayOf(
            -1f, -1f, +1f, -1f,
            -1f, +1f, +1f, +1f
        )
    }
}
