/*
 * A PromptState case that holds one user id, compared by value.
 */
package app.checkout.payment

data class DisplayAppReview(val userId: Long) : PromptState()
