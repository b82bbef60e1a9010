/*
 * Answer to hold off; its Unit field makes all instances equal.
 */
package app.review

data class DoNotReview(
    val unit: Unit = Unit
) : ReviewAction()
