package com.zalsarex.plugin

import android.app.Activity
import com.zalsarex.volume.BuildConfig

/** The Orlæg app that this plugin serves. */
object Plugin {
    /** Orlæg's package, as this build names it. */
    const val APP_PACKAGE = BuildConfig.APP_PACKAGE
}

/** Opens Orlæg; false when it is not installed. */
fun Plugin.backToZalsarex(activity: Activity): Boolean {
    val launch = activity.packageManager.getLaunchIntentForPackage(APP_PACKAGE) ?: return false
    activity.startActivity(launch)
    return true
}
