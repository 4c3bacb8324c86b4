package com.zalsarex.volume

/**
 * When the trigger listens: standing follows the switch.
 */
object TriggerPlan {
    /** Should the listen stand right now? */
    fun standing(enabled: Boolean): Boolean = enabled

    /**
     * The stored switch, or, when nothing is stored, whether the
     * microphone permission is granted.
     */
    fun enabled(stored: Boolean?, micGranted: Boolean): Boolean =
        stored ?: micGranted
}
