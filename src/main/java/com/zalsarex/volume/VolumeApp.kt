package com.zalsarex.volume

import android.app.Application
import us.mellalio.pocketbridge.RecorderHost

/**
 * Makes this plugin's host the one the shared recorder engine uses.
 */
class VolumeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RecorderHost.current = VolumeHost
    }
}
