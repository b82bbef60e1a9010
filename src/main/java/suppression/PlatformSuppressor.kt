package suppression

import ah.d_2
import nh.b_2
import nh.c_2

internal open class PlatformSuppressor {

    /**
     * When no matching method was found, this call does nothing.
     */
    internal open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    internal open fun createFallbackStrategy(): c_2 = b_2()

    /**
     * Holder for methods accessed via reflection to prevent repeated lookup
     */
    private object ThrowableMethods {
        // Lookups run once, on first use of this object.
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && d_2.B(it.parameterTypes) == Throwable::class.java
        }
    }

}
