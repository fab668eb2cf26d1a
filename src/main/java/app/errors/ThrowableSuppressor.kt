/*
 * Marks one throwable as suppressed by another through a reflectively found addSuppressed method,
 * looked up once when the holder object is first used. It also supplies a DefaultRenderer as the
 * reporter, and both methods can be overridden.
 */
package app.errors

import app.rendering.DefaultRenderer
import app.rendering.Renderer
import java.lang.reflect.Method

public open class ThrowableSuppressor {
    public open fun suppressException(cause: Throwable, exception: Throwable) {
        val addSuppressed = AddSuppressedHolder.addSuppressedMethod
        // When no matching method was found, nothing happens.
        addSuppressed?.invoke(cause, exception)
    }

    public open fun createReporter(): Renderer {
        return DefaultRenderer()
    }

    private object AddSuppressedHolder {
        public val addSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull { method ->
                method.name == "addSuppressed" && method.parameterTypes.firstOrNull() == Throwable::class.java
            }
            methods.firstOrNull { method -> method.name == "getSuppressed" }
        }
    }
}
