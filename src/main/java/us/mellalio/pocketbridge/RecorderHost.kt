/*
 * Declares what the recording code asks of its Android host, mostly as calls taking a Context for
 * settings, notices, calendar events, logging and vibration. One shared implementation lives in
 * the companion; reading it before it is assigned throws UninitializedPropertyAccessException, so
 * the app must assign it before any recording code runs.
 */
package us.mellalio.pocketbridge

import android.content.Context
import android.content.Intent

interface RecorderHost {

    companion object {
        /** The host in use; must be set before it is read. */
        lateinit var current: RecorderHost
    }

    fun silenced(c: Context)
    fun kept(c: Context)
    fun startTone(c: Context): Boolean
    val statusBarNotice: Boolean
    fun openIntent(c: Context): Intent?
    fun surroundings(c: Context): Surroundings

    fun listenEveryS(c: Context): Int
    fun setListenEveryS(c: Context, seconds: Int)

    fun autoRecord(c: Context): Boolean
    fun autoStop(c: Context): Boolean
    fun consentNeeded(c: Context): Boolean
    fun eventsAround(c: Context, fromMs: Long, toMs: Long): List<CalendarEvent>
    fun ownerPrint(c: Context): FloatArray?
    fun phoneRecording(c: Context): Boolean
    fun setPhoneRecording(c: Context, on: Boolean)
    fun recordingChanged(c: Context, on: Boolean)
    fun surfacesChanged(c: Context)
    fun log(c: Context, line: String)
    fun buzz(c: Context)
}
