/*
 * Answer to show the review prompt for the given user.
 */
package app.review

data class YesReview(
    val userId: Long
) : ReviewAction()
