/*
 * Supplies a GlRenderer as the Renderer whenever the ThrowableSuppressor base calls
 * createReporter.
 */
package app.factory

import render.Renderer
import glrender.GlRenderer
import util.suppress.ThrowableSuppressor

open class DefaultRenderFactory : ThrowableSuppressor() {
    override fun createReporter(): Renderer = GlRenderer()
}
