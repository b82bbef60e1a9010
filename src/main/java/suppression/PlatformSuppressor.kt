/*
 * Reaches Throwable.addSuppressed through a reflective lookup done once, and does nothing when the
 * lookup found no such method. Also supplies Random.Default; both members are open for overriding.
 */
package suppression

import kotlin.random.Random

internal open class PlatformSuppressor {

    internal open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    internal open fun createFallbackStrategy(): Random = Random.Default

    /**
     * Holder for methods accessed via reflection to prevent repeated lookup
     */
    private object ThrowableMethods {
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
        /**
         * Matches only the overload that takes exactly one Throwable parameter.
         */
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
    }

}
