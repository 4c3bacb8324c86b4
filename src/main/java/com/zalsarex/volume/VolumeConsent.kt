package com.zalsarex.volume

import android.content.Context

/**
 * Whether this plugin needs to show you how it works before it records anything.
 */
object VolumeConsent {
    /** True until the person has agreed. */
    fun needed(accepted: Boolean) = !accepted

    fun needed(c: Context): Boolean = needed(VolumeSettings.consentAccepted(c))
}
