package com.zalsarex.volume

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** The on/off switches the main screen presents. */
object VolumeSettings {
    private fun prefs(c: Context) = c.getSharedPreferences("volume", Context.MODE_PRIVATE)

    /** Whether the volume-key trigger listens, given the stored choice (if any) and the mic permission. */
    fun triggerOn(c: Context): Boolean =
        TriggerPlan.enabled(
            prefs(c).takeIf { it.contains("trigger") }?.getBoolean("trigger", false),
            c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        )

    fun setTriggerOn(c: Context, v: Boolean) {
        // apply writes asynchronously; a read right after still sees the new value.
        prefs(c).edit().putBoolean("trigger", v).apply()
    }

    /** The time stored for [source], 0 if none. */
    fun volumeSeen(c: Context, source: String): Long = prefs(c).getLong("volume_seen_$source", 0L)

    fun setVolumeSeen(c: Context, source: String, ms: Long) {
        // One key per source, so sources never overwrite each other.
        prefs(c).edit().putLong("volume_seen_$source", ms).apply()
    }

    /** Whether a recording opens with the start tone. On unless turned off. */
    fun startTone(c: Context): Boolean = prefs(c).getBoolean("start_tone", true)
    fun setStartTone(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("start_tone", v).apply()
    }

    /** Whether the consent has been accepted. */
    fun consentAccepted(c: Context): Boolean = prefs(c).getBoolean("consent_accepted", false)
    /**
     * Consent can only be set, never withdrawn, through this object.
     */
    fun setConsentAccepted(c: Context) {
        prefs(c).edit().putBoolean("consent_accepted", true).apply()
    }

    /** Whether phone recording is switched on. Off by default. */
    fun phoneRecording(c: Context): Boolean = prefs(c).getBoolean("phone_recording", false)
    fun setPhoneRecording(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("phone_recording", v).apply()
    }
}
