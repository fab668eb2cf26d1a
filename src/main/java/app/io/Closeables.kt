/*
 * Closes a Closeable that may be null. When a primary Throwable is passed in, a failure while
 * closing is attached to it as suppressed instead of being thrown.
 */
package app.io

import java.io.Closeable
import java.io.IOException

object Closeables {
    @Throws(IOException::class)
    fun closeWithSuppressed(closeable: Closeable?, e: Throwable?) {

        if (closeable == null) {
            return
        }
        // With no primary error, any IOException from close reaches the caller unchanged.
        if (e == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (suppressed: Throwable) {
            e.addSuppressed(suppressed)
        }
    }
}
