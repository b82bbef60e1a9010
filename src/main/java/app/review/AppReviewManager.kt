/*
 * Records how the user answered the review prompt. Accepting sets a per-user reviewed flag, and
 * deferring or dismissing adds the current app version to a per-user set. Every answer also stamps
 * one shared last-asked time. All three answers do nothing while userId is null.
 */
package app.review

import app.ui.dialog.AppInfoProvider

class AppReviewManager(
    private val appReviewPreferences: AppReviewPreferences,
    private val appInfoProvider: AppInfoProvider
) {
    var userId: Long? = null

    val storeUrl: String
        get() = String.format("market://details?id=%s", appInfoProvider.getPackageName())

    private fun markUserReviewed(userId: Long) {
        appReviewPreferences.setUserReviewed(userId, true)
        appReviewPreferences.setLastAskedInstant(System.currentTimeMillis())
    }

    private fun recordVersionAsked(userId: Long) {
        appReviewPreferences.addReviewedVersion(userId, appInfoProvider.getAppVersion().toString())
        appReviewPreferences.setLastAskedInstant(System.currentTimeMillis())
    }

    fun acceptReview() {
        if (userId != null) {
            markUserReviewed(userId!!)
        }
    }

    fun dismissReview() {
        if (userId != null) {
            recordVersionAsked(userId!!)
        }
    }

    fun deferReview() {
        if (userId != null) {
            recordVersionAsked(userId!!)
        }
    }

    companion object Factory
}
