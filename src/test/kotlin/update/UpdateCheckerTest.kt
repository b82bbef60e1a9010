/*
 * Checks isUpdateRequired against the app's own versionCode: a minimum of 0 with no forced
 * versions needs no update, a minimum one above the current code or a forced list holding it needs
 * one, and a forced list holding only another code does not.
 */
package update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val checker = UpdateChecker(RuntimeEnvironment.getApplication())

    @Test
    fun minimumVersionAndForcedVersions() {
        val current = checker.versionCode
        assertFalse("no minimum", checker.isUpdateRequired(0, 200, emptyList()))
        assertTrue("below the minimum", checker.isUpdateRequired(current + 1, 200, emptyList()))
        assertTrue("this version forced", checker.isUpdateRequired(0, 200, listOf(current)))
        assertFalse("another version forced", checker.isUpdateRequired(0, 200, listOf(current + 1)))
    }
}
