// Stand-in for the Mapbox Maps SDK v10 expression DSL (not served by any registry).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * True when every expression the block adds is true.
 */
fun all(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("all").apply(block).build()

/**
 * The value of a feature property, null when the feature lacks it.
 */
fun get(key: String): Expression = Expression.ExpressionBuilder("get").apply { literal(key) }.build()

fun literal(value: String): Expression = Expression.literal(value)
