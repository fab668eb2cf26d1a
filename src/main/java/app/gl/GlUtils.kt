/*
 * Thin helpers over GLU and Matrix. They turn a GL error code into text or hex, copy a matrix
 * array, or reset one in place to identity.
 */
package app.gl

import android.opengl.GLU
import android.opengl.Matrix

object GlUtils {
    fun errorString(value: Int) : String{
        return GLU.gluErrorString(value)
    }
    fun hexString(value: Int):String{
        return Integer.toHexString(value)
    }

    fun copyMatrix(matrix: FloatArray): FloatArray {
        return matrix.clone()
    }

    fun setIdentity(matrix: FloatArray) {
        Matrix.setIdentityM(matrix, 0)
    }
}
