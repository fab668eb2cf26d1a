/*
 * Looks up the location of a named attribute or uniform in a linked program and keeps it as both
 * location and handle, which always hold the same value. Instances come only from the nested
 * factory, through the shared FACTORY instance, because the constructor is private.
 */
package app.shader

import android.opengl.GLES20
import app.resources.GlChecks

class ShaderVariable private constructor(program: Int, kind: VariableKind, name: String) {
    private val name: String
    val location: Int
    val handle: Int

    enum class VariableKind {
        ATTRIB, UNIFORM
    }

    init {
        this.name = name
        // GL returns -1 here for a name that is missing or inactive in the program. The result
        // goes to GlChecks.checkLocation before it is stored.
        location = when (kind) {
            VariableKind.ATTRIB -> GLES20.glGetAttribLocation(program, name)
            VariableKind.UNIFORM -> GLES20.glGetUniformLocation(program, name)
        }
        GlChecks.checkLocation(location, name)
        handle = location
    }

    class ShaderVariableFactory() {
        /**
         * Creates an attribute from the given program and name.
         */
        fun attribute(program: Int, name: String): ShaderVariable {
            return ShaderVariable(program, VariableKind.ATTRIB, name)
        }

        /**
         * Creates a uniform from the given program and name.
         */
        fun uniform(program: Int, name: String): ShaderVariable {
            return ShaderVariable(program, VariableKind.UNIFORM, name)
        }
    }
    companion object{
        val FACTORY = ShaderVariableFactory()

    }
}
