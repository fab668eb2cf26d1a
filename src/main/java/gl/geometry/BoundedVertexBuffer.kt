/*
 * Two-component vertex buffer that can scan its floats for an x/y bounding box.
 */
package gl.geometry

import android.graphics.RectF

abstract class BoundedVertexBuffer : VertexArray() {
    final override val componentCount: Int = 2

    // Even components are x, odd ones y; top is the largest y.
    fun computeBounds(rect: RectF) {
        // Start at opposite extremes so the first value replaces them; an empty buffer leaves them
        // unchanged.
        var minX = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var i = 0
        while (buffer.hasRemaining()) {
            val f = buffer.get()
            if (i % 2 == 0) {
                minX = Math.min(minX, f)
                maxX = Math.max(maxX, f)
            } else {
                maxY = Math.max(maxY, f)
                minY = Math.min(minY, f)
            }
            i++
        }
        // get() advanced the position; rewinding restores it for later reads.
        buffer.rewind()
        // Vertices (-1,-1) and (1,1) give left -1, top 1, right 1, bottom -1.
        rect.set(minX, maxY, maxX, minY)
    }
}
