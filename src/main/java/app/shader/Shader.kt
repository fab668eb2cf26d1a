/*
 * Wraps the id of a GL shader object. One constructor takes an id that already exists. The other
 * compiles source text through a single private compiler shared by all instances, so building a
 * Shader from source needs a current GL context on the calling thread. delete releases the GL
 * object, and the id must not be used after that.
 */
package app.shader

import android.opengl.GLES20
import app.gl.GlConstants
import app.resources.GlChecks

class Shader {
    val shaderId: Int

    constructor(type: Int, shaderId: Int) {
        this.shaderId = shaderId
    }

    constructor(type: Int, source: String) : this(type, FACTORY.compileSource(type, source)) {
    }

    fun delete() {
        GLES20.glDeleteShader(shaderId)
    }

    private class ShaderCompiler() {
        fun compileSource(type: Int, source: String): Int {
            // creates the shader.
            val shader = GLES20.glCreateShader(type)
            GlChecks.checkGlError("glCreateShader type=$type")
            // add the source code to the shader and compile it
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            // check if there was an error when compiling
            val compiled = IntArray(1)
            // The status is written into a one-element array, where a value of 0 means compilation
            // failed.
            GLES20.glGetShaderiv(shader, GlConstants.compileStatus, compiled, 0)
            if (compiled[0] == 0) {
                // The info log is read before glDeleteShader, because the log can no longer be
                // queried once the shader is deleted.
                val message = "Could not compile shader $type: '${GLES20.glGetShaderInfoLog(shader)}' source: $source"
                GLES20.glDeleteShader(shader)
                throw RuntimeException(message)
            }
            return shader
        }
    }
    companion object{
        private val FACTORY = ShaderCompiler()

    }
}
