/*
 * Attaches the secondary exception to the primary through Throwable.addSuppressed.
 */
package util.suppress

import util.compat.ThrowableSuppressorBase

open class ThrowableSuppressor : ThrowableSuppressorBase() {

    override fun suppressException(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
