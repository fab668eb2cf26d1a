/*
 * Base for vertex data kept in a float buffer; the vertex count and the byte stride come from each
 * subclass's component count.
 */
package gl.geometry

import app.gl.GlUtils
import app.resources.Axis
import app.resources.BaseResource
import java.nio.FloatBuffer

abstract class VertexArray : BaseResource() {
    abstract fun draw()
    abstract val componentCount: Int
    /**
     * Uses the limit, not the position. For example, a limit of 8 with two components gives 4
     * vertices.
     */
    open val vertexCount: Int
        get() = buffer.limit() / componentCount

    // Bytes per vertex: 4 bytes for each float component.
    open val stride: Int
        get() = componentCount * 4
    abstract val buffer: FloatBuffer
    val vertices: FloatArray
    var index = 0
        private set

    init {
        vertices = GlUtils.copyMatrix(Axis.identityMatrix)
    }
}
