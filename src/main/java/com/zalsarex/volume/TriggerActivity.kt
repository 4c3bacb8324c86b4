/*
 * Carries out one chord trigger without waking the screen, then finishes at once. It reads the arm
 * and fresh extras and logs whether a recording runs, judged by PhoneRecorder.startedAt being
 * above zero. It then takes exactly one branch: stop, report the missing permission, open
 * VolumeActivity for consent, start or restart the recorder, or record now with a short buzz.
 */
package com.zalsarex.volume

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import us.mellalio.pocketbridge.Buzz
import us.mellalio.pocketbridge.PhoneRecorder

/**
 * Entry for the volume-button chord.
 *
 * Intent extras:
 * - arm (Boolean): start the recorder instead of recording right now.
 * - fresh (Boolean, only with arm): restart the recorder instead of
 *   starting it.
 *
 * Without arm, a running recording is stopped. Otherwise the microphone
 * permission and the consent to record are checked first; without the
 * consent the app is opened to ask for it.
 */
class TriggerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show on the lock screen, but do not wake the screen.
        setShowWhenLocked(true)
        setTurnScreenOn(false)
        // Dismiss the "Start recording" offer.
        getSystemService(NotificationManager::class.java).cancel(TriggerListener.START_NOTIFICATION)
        val arm = intent.getBooleanExtra(ARM, false)
        VolumeLog.add(this, "Start route: opened (" +
                (if (PhoneRecorder.startedAt > 0L) "recording" else "not recording") + ")")
        // When not armed, stopping comes before any other check, so a chord during a recording
        // never needs the permission or the consent.
        if (!arm && PhoneRecorder.startedAt > 0L) {
            VolumeLog.add(this, "Start route: stopped the recording")
            PhoneRecorder.stop(this)
        } else when {
            // The branches are tried in order: permission, then consent, then arm. An armed intent
            // without the microphone permission therefore only logs.
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED ->
                VolumeLog.add(this,
                        "Volume trigger: the microphone permission is not granted; open this app and allow it once")
            VolumeConsent.needed(this) -> {
                VolumeLog.add(this,
                        "Start route: the consent to record is not given: this app is opened to show it")
                startActivity(Intent(this, VolumeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(VolumeActivity.CONSENT, true))
            }
            arm -> {
                if (intent.getBooleanExtra(FRESH, false)) {
                    PhoneRecorder.restart(this)
                } else {
                    PhoneRecorder.start(this)
                }
            }
            else -> {
                // Reached only when not armed and with no recording running, for example from the
                // offer notification, whose intent carries no extras.
                PhoneRecorder.recordNow(this)
                Buzz.short_(this)
            }
        }
        // Runs after every branch, including after VolumeActivity was started, so this activity
        // never stays open.
        finish()
    }

    companion object {
        /**
         * Extra keys read in onCreate. A missing extra counts as false.
         */
        const val ARM = "arm"
        const val FRESH = "fresh"
    }
}
