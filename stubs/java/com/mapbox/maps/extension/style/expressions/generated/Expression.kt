// Stand-in for the Mapbox Maps SDK v10 style Expression (not served by any registry): an operator
// with arguments, built with the Kotlin DSL and evaluated against a feature's properties for layer
// filters and data-driven values. Known operators: literal, get, has, !, all, concat, >=, <.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mapbox.geojson.Feature

class Expression internal constructor(private val operator: String, private val arguments: List<Any?>) {

    /**
     * Each call adds one argument to the expression being built.
     */
    class ExpressionBuilder(private val operator: String) {
        private val arguments = mutableListOf<Expression>()

        fun has(block: ExpressionBuilder.() -> Unit) = add("has", block)
        fun gte(block: ExpressionBuilder.() -> Unit) = add(">=", block)
        fun lt(block: ExpressionBuilder.() -> Unit) = add("<", block)
        fun not(block: ExpressionBuilder.() -> Unit) = add("!", block)
        fun get(key: String) {
            arguments.add(Expression("get", listOf(Expression.literal(key))))
        }

        fun literal(value: Any) {
            arguments.add(Expression.literal(value))
        }

        private fun add(operator: String, block: ExpressionBuilder.() -> Unit) {
            arguments.add(ExpressionBuilder(operator).apply(block).build())
        }

        internal fun build() = Expression(operator, arguments)
    }

    /**
     * False also when the expression cannot be evaluated for this feature (a missing property in a
     * comparison, for one), as a style filter does.
     */
    internal fun matches(feature: Feature) = runCatching { evaluate(feature.properties()) == true }.getOrDefault(false)

    internal fun evaluate(properties: JsonObject?): Any? {
        fun arg(i: Int) = (arguments[i] as Expression).evaluate(properties)
        return when (operator) {
            "literal" -> arguments[0]
            "get" -> properties?.get(arg(0) as String)?.toValue()
            "has" -> properties?.has(arg(0) as String) == true
            "!" -> arg(0) != true
            "all" -> arguments.indices.all { arg(it) == true }
            "concat" -> arguments.indices.joinToString("") { arg(it)?.toString() ?: "" }
            ">=" -> compare(arg(0), arg(1)) >= 0
            "<" -> compare(arg(0), arg(1)) < 0
            else -> throw IllegalArgumentException("Unsupported expression operator $operator")
        }
    }

    private fun JsonElement.toValue(): Any? = when {
        !isJsonPrimitive -> null
        (this as JsonPrimitive).isNumber -> asDouble
        isBoolean -> asBoolean
        else -> asString
    }

    private fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> throw IllegalArgumentException("Cannot compare $a with $b")
    }

    companion object {
        fun concat(vararg expressions: Expression) = Expression("concat", expressions.toList())

        internal fun literal(value: Any) = Expression("literal", listOf(value))
    }
}
