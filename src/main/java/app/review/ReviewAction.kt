/*
 * Outcome type that AppReviewViewModel emits through reviewResult.
 */
package app.review

sealed class ReviewAction
