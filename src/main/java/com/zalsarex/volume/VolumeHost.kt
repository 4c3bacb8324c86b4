/*
 * Implements RecorderHost for the shared recorder engine, which VolumeApp installs as
 * RecorderHost.current. Start tone, phone-recording, consent and log calls go to VolumeSettings,
 * VolumeConsent and VolumeLog, so engine and screen read the same stored values. Every calendar,
 * wake-word and surroundings hook returns a fixed off or empty value or does nothing.
 */
package com.zalsarex.volume

import android.content.Context
import android.content.Intent
import us.mellalio.pocketbridge.Buzz
import us.mellalio.pocketbridge.CalendarEvent
import us.mellalio.pocketbridge.RecorderHost
import us.mellalio.pocketbridge.Surroundings

/** This plugin's settings, handed to the shared recorder engine. */
object VolumeHost : RecorderHost {
    override val statusBarNotice = true
    override fun startTone(c: Context) = VolumeSettings.startTone(c)

    override fun phoneRecording(c: Context) = VolumeSettings.phoneRecording(c)
    override fun setPhoneRecording(c: Context, on: Boolean) = VolumeSettings.setPhoneRecording(c, on)

    override fun log(c: Context, line: String) = VolumeLog.add(c, line)
    /**
     * A plain explicit intent to VolumeActivity with no CONSENT extra.
     */
    override fun openIntent(c: Context) = Intent(c, VolumeActivity::class.java)

    override fun consentNeeded(c: Context) = VolumeConsent.needed(c)

    // No wake-word and no calendar in this app.
    override fun autoRecord(c: Context) = false
    override fun autoStop(c: Context) = false
    override fun listenEveryS(c: Context) = 0
    /**
     * The setter ignores its argument, so listenEveryS stays 0.
     */
    override fun setListenEveryS(c: Context, seconds: Int) = Unit

    override fun surroundings(c: Context) = Surroundings(false, false, false)
    override fun eventsAround(c: Context, fromMs: Long, toMs: Long) = emptyList<CalendarEvent>()
    /**
     * No owner print is ever supplied.
     */
    override fun ownerPrint(c: Context): FloatArray? = null

    override fun kept(c: Context) = Unit
    override fun surfacesChanged(c: Context) = Unit
    override fun recordingChanged(c: Context, on: Boolean) = Unit

    override fun buzz(c: Context) = Buzz.long_(c)

    /**
     * Silent start goes through the key service's recording activity, if the
     * service is running.
     */
    override fun silenced(c: Context) {
        // Does nothing when no key service instance is current.
        VolumeKeyService.current?.startRecordingActivity(true, true)
    }
}
