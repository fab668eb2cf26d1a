/*
 * Collects the GLES20 and GLES11Ext enum values used by the drawing code under short names, so
 * callers need not import the GL classes themselves. The values cover blending, texture units,
 * sampling, wrapping, shader types and status queries. nearest and linear are stored as Float
 * while every other value stays Int.
 */
package app.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20

object GlConstants {
    val one =  GLES20.GL_ONE
    val zero =             GLES20.GL_ZERO
    val float =  GLES20.GL_FLOAT
    val triangleStrip =            GLES20.GL_TRIANGLE_STRIP
    val texture0 =                GLES20.GL_TEXTURE0
    val textureExternalOes =     GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    val textureMinFilter =                GLES20.GL_TEXTURE_MIN_FILTER
    val textureMagFilter =          GLES20.GL_TEXTURE_MAG_FILTER
    val textureWrapS =                GLES20.GL_TEXTURE_WRAP_S
    val textureWrapT =                GLES20.GL_TEXTURE_WRAP_T
    val clampToEdge =       GLES20.GL_CLAMP_TO_EDGE
    val nearest =                 GLES20.GL_NEAREST.toFloat()
    val linear =                  GLES20.GL_LINEAR.toFloat()
    val vertexShader =                   GLES20.GL_VERTEX_SHADER
    val fragmentShader = GLES20.GL_FRAGMENT_SHADER
    val compileStatus =          GLES20.GL_COMPILE_STATUS
    val linkStatus =          GLES20.GL_LINK_STATUS
}
