/*
 * Inline scope helper for AutoCloseableResource receivers; if close throws in finally, that
 * exception replaces any thrown by block.
 */
package app.resources

/**
 * Calls open, then block, then close, in that order; close runs even when block throws.
 */
public inline fun <T : AutoCloseableResource> T.use(block: () -> Unit) {
    open()
    try {
        block()
    } finally {
        close()
    }
}
