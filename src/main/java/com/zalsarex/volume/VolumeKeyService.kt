package com.zalsarex.volume

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Hardware volume-key listener. The chord logic lives in [TriggerHub]; this
 * just feeds it the volume key presses it sees.
 */
class VolumeKeyService : AccessibilityService() {

    /** Keys the chord swallowed, so the matching key-UP is swallowed too. */
    private val consumed = HashSet<Int>()

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> Key.UP
            KeyEvent.KEYCODE_VOLUME_DOWN -> Key.DOWN
            else -> return false
        }
        // A key-UP is swallowed only if its DOWN was, and removing the code here lets the next
        // press be judged afresh.
        if (event.action == KeyEvent.ACTION_UP) return consumed.remove(event.keyCode)
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // Auto-repeats reuse the verdict of the first DOWN, so a key swallowed at press time stays
        // swallowed while held.
        if (event.repeatCount > 0) return event.keyCode in consumed // no second chord from a hold
        val triggered = TriggerHub.press(this, VolumeKeys.From.ACCESSIBILITY, key, System.currentTimeMillis())
        // Remembered so the repeats and the key-UP of this press are swallowed as well.
        if (triggered) consumed.add(event.keyCode)
        return triggered
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {}
    override fun onInterrupt() {}

    override fun onServiceConnected() {
        current = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared only if still this instance, so an older service unbinding cannot wipe a newer
        // connection.
        if (current === this) current = null
        return super.onUnbind(intent)
    }

    /**
     * Bring up the recording screen in a new task, passing [arm] and [fresh]
     * on to it as extras.
     */
    fun startRecordingActivity(arm: Boolean = false, fresh: Boolean = false) {
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(
            Intent(this, TriggerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TriggerActivity.ARM, arm)
                .putExtra(TriggerActivity.FRESH, fresh),
        )
    }

    companion object {
        /** The live instance while connected, otherwise null. */
        @Volatile
        var current: VolumeKeyService? = null
    }
}
