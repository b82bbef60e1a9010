/*
 * Wraps SharedPreferences for review state: a global session count and last-asked time, plus
 * per-user keys built by appending the user id. For example, user 42's versions are stored under
 * "appreview_versions42". Every write is applied asynchronously.
 */
package app.review

import android.content.SharedPreferences

class AppReviewPreferences(private val preferences: SharedPreferences) {

    fun getSessionCount(): Int = preferences.getInt("appreview_session_count", 0)

    fun getLastAskedInstant(): Long = preferences.getLong("last_instant_asked", 0)

    fun setSessionCount(count: Int) = preferences.edit().putInt("appreview_session_count", count).apply()

    fun setLastAskedInstant(instant: Long) = preferences.edit().putLong("last_instant_asked", instant).apply()

    fun addReviewedVersion(userId: Long, version: String) {
        val versions = readReviewedVersions(userId)
        versions.add(version)
        preferences.edit().putStringSet("appreview_versions$userId", versions).apply()
    }

    fun setUserReviewed(userId: Long, isReviewed: Boolean) {
        preferences.edit().putBoolean("appreview_user_reviewed$userId", isReviewed).apply()
    }

    /**
     * Copies into a new set, because the set SharedPreferences returns must not be modified. A
     * missing key gives an empty set.
     */
    private fun readReviewedVersions(userId: Long): MutableSet<String> = preferences.getStringSet("appreview_versions$userId", emptySet()).orEmpty().toMutableSet()

    companion object Factory
}
