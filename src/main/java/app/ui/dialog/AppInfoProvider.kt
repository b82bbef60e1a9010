package app.ui.dialog

import android.content.Context

/**
 * The installed app's package name and version code.
 */
class AppInfoProvider(private val context: Context) {
    fun getPackageName(): String = context.packageName

    @Suppress("DEPRECATION")
    fun getAppVersion(): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
