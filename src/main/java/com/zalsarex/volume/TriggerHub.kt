/*
 * Joins the key sources to the recorder. press marks the source as seen and feeds the key through
 * the shared VolumeKeys. On a chord, it reverts the consumed volume step, asks QuietDecision for
 * an action, logs it, and then stops or starts the recording. handBack serves keys that are not
 * part of a chord: it moves the music stream itself and tells VolumeKeys whether the level
 * changed. Both keys and decision are built from PhoneConfig on first use and live as long as the
 * process.
 */
package com.zalsarex.volume

import android.content.Context
import android.media.AudioManager
import us.mellalio.pocketbridge.Buzz
import us.mellalio.pocketbridge.PhoneConfig
import us.mellalio.pocketbridge.PhoneRecorder

/**
 * Receives key reports and reacts to the chord: starts or stops the
 * recording, with a quiet period between triggers.
 */
object TriggerHub {
    /**
     * Public so other key sources share the same chord state.
     */
    val keys: VolumeKeys by lazy { VolumeKeys(PhoneConfig.triggerChordWindowMs) }
    private val decision: QuietDecision by lazy {
        QuietDecision(PhoneConfig.triggerQuietMs)
    }

    /**
     * Returns true when the key combines into the chord. The caller
     * then does NOT hand the adjustment back to the system.
     */
    fun press(c: Context, from: VolumeKeys.From, key: Key, atMs: Long): Boolean {
        VolumeSettings.setVolumeSeen(c, from.label, atMs)
        val press = keys.press(from, key, atMs)
        // A key that is not part of the chord returns false, so the caller passes it on to
        // handBack.
        if (!press.chord) return false
        // The chord consumed one of the two adjustments: one volume
        // step back.
        press.undo?.let { adjust(c, if (it == Key.UP) -1 else 1, 0) }
        // STOP is chosen when startedAt is above zero, otherwise START.
        val action = decision.fire(atMs, PhoneRecorder.startedAt > 0L)
        // Logged even when the quiet period swallowed the chord.
        VolumeLog.add(c, TriggerLog.line(from.label, decision.ignored, action))
        when (action) {
            TriggerAction.STOP -> {
                PhoneRecorder.stop(c)
                Buzz.long_(c)
            }
            TriggerAction.START -> {
                // Without the running key service, offer the start as a
                // notification.
                val service = VolumeKeyService.current
                if (service != null) {
                    service.startRecordingActivity()
                } else {
                    TriggerListener.offerStart(c)
                }
            }
            else -> {}
        }
        // True even when the action is null, so an ignored chord is consumed too and its keys do
        // not move the volume.
        return true
    }

    /**
     * Applies a single key to the music stream when [VolumeKeys.handBack]
     * asks for it, and reports whether the level actually moved.
     */
    fun handBack(c: Context, key: Key, atMs: Long) {
        if (!keys.handBack(key, atMs)) return
        val audio = c.getSystemService(AudioManager::class.java)
        // Compared after the adjustment. At the lowest or highest level the step changes nothing,
        // so false is reported.
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            if (key == Key.UP) 1 else -1,
            AudioManager.FLAG_SHOW_UI,
        )
        keys.handedBack(key, atMs, audio.getStreamVolume(AudioManager.STREAM_MUSIC) != before)
    }

    /**
     * direction is +1 or -1 on STREAM_MUSIC. flags 0 means no volume UI.
     */
    private fun adjust(c: Context, direction: Int, flags: Int) {
        c.getSystemService(AudioManager::class.java)
            .adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags)
    }
}
