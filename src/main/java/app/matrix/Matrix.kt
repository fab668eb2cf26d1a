/*
 * Adds a FloatArray extension that requires exactly 16 values, sets the array to identity in place
 * and returns that same array.
 */
package app.matrix

import app.gl.GlUtils

private fun checkSize(matrix: FloatArray) {
    if (matrix.size != 16) {
        throw RuntimeException("Need a 16 values matrix.")
    }
}
fun FloatArray.makeIdentity():FloatArray{
    checkSize(this)
    GlUtils.setIdentity(this)
    return this
}
