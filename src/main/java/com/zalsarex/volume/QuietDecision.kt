/*
 * Limits how often chord triggers fire, and turns each accepted trigger into start or stop,
 * depending on whether a recording runs.
 */
package com.zalsarex.volume

/**
 * The quiet period between two recording triggers: a trigger within
 * [quietMs] of the last fired trigger is ignored.
 */
class QuietDecision(private val quietMs: Long) {
    private var lastTrigger: Long? = null

    var ignored = false
        private set

    @Synchronized
    fun fire(atMs: Long, recording: Boolean): TriggerAction? {
        // The first call always passes. An ignored call does not move lastTrigger. With quietMs
        // 2000, after a fire at 0, a call at 1999 is ignored and a call at 2000 fires.
        ignored = lastTrigger != null && atMs - lastTrigger!! < quietMs
        if (ignored) return null
        lastTrigger = atMs
        return if (recording) TriggerAction.STOP else TriggerAction.START
    }
}
