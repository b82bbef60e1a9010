/*
 * A PromptState case with no data, so every instance compares equal.
 */
package app.checkout.payment

data class DisplayNothing(val unit: Unit = Unit) : PromptState()
