package update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * Decides from the remote settings whether this build must be updated before use.
 */
class UpdateChecker(private val context: Context) {

    /** This build's version code. */
    val versionCode: Long
        get() = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * An update is required when this build is older than [minVersion] (0: no minimum) or is one
     * of [forceUpgradeVersions]. [configTtl] is how long the settings stay valid; it does not
     * change the answer.
     */
    fun isUpdateRequired(minVersion: Long, configTtl: Long, forceUpgradeVersions: List<Long>): Boolean {
        val current = versionCode
        return (minVersion > 0 && current < minVersion) || current in forceUpgradeVersions
    }
}
