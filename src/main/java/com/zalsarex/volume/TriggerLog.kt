/*
 * Builds one log line per chord, for example "volume chord (x) -> START".
 */
package com.zalsarex.volume

/**
 * The log line for the chord: what the chord did, or why it did nothing.
 */
object TriggerLog {
    fun line(source: String, ignored: Boolean, action: TriggerAction?): String {
        // ignored is checked first because QuietDecision returns null when it ignores a trigger.
        val did = when {
            ignored -> "ignored (quiet after a trigger)"
            action != null -> action.name
            else -> "none"
        }
        return "volume chord ($source) -> $did"
    }
}
