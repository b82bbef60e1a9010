/*
 * Converts between Kotlin KClass and Java Class objects. toJavaClass reads the backing Java class
 * and replaces primitives with their wrapper classes. toKClass asks Kotlin's Reflection factory
 * for the matching KClass.
 */
package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

/** Kotlin KClass -> its Java Class, boxed for primitive types. */
fun <T : Any> KClass<T>.toJavaClass(): java.lang.Class<T> {
    // The cast throws ClassCastException for any KClass that is not backed by a
    // ClassBasedDeclarationContainer.
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    @Suppress("UNCHECKED_CAST")
    return when {
        // For example, Int::class is backed by primitive int, which this branch turns into
        // java.lang.Integer. void maps to java.lang.Void, and any other primitive name passes
        // through unchanged.
        jClass.isPrimitive -> when (jClass.name) {
            "boolean" -> Boolean::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "void" -> Void::class.java
            else -> jClass
        } as java.lang.Class<T>

        else -> jClass as java.lang.Class<T>
    }
}

/** Java Class -> its Kotlin KClass. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> java.lang.Class<T>.toKClass(): KClass<T> = Reflection.getOrCreateKotlinClass(this) as KClass<T>
