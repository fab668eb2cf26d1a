package app.resources

/**
 * Calls open, then block, then close, in that order.
 */
public inline fun <T : AutoCloseableResource> T.use(block: () -> Unit) {
    open()
    block()
    close()
}
