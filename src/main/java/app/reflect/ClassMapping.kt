package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

/** Kotlin KClass -> its Java Class, boxed for primitive types. */
fun <T : Any> KClass<T>.toJavaClass(): java.lang.Class<T> {
    // The cast assumes every KClass passed here is backed by a Java class. A KClass that does not
    // implement ClassBasedDeclarationContainer throws ClassCastException.
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    @Suppress("UNCHECKED_CAST")
    return when {
        // Primitive classes are swapped for their wrapper classes so the result can type real
        // instances. For example, Int::class gives java.lang.Integer, not int.
        jClass.isPrimitive -> when (jClass.name) {
            "boolean" -> java.lang.Boolean::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "double" -> java.lang.Double::class.java
            "float" -> java.lang.Float::class.java
            "int" -> java.lang.Integer::class.java
            "long" -> java.lang.Long::class.java
            "short" -> java.lang.Short::class.java
            "void" -> java.lang.Void::class.java
            else -> jClass
        } as java.lang.Class<T>

        else -> jClass as java.lang.Class<T>
    }
}

/** Java Class -> its Kotlin KClass. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> java.lang.Class<T>.toKClass(): KClass<T> = Reflection.getOrCreateKotlinClass(this) as KClass<T>
