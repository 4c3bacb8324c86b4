/*
 * Pairs presses of the two volume keys by timestamp, and keeps the last press time of each key
 * from one call to the next.
 */
package com.zalsarex.volume

/**
 * Decides when the two volume keys were pressed together.
 *
 * [press] returns the other key when that one was pressed no more than
 * [windowMs] before (the chord) and forgets all earlier presses; otherwise
 * it remembers this key's press time and returns null.
 */
class Chord(private val windowMs: Long) {
    private val last = HashMap<Key, Long>()

    fun press(key: Key, atMs: Long): Key? {
        // With windowMs 150, UP at 1000 and then DOWN at 1150 returns UP and clears both times;
        // DOWN at 1151 is only stored.
        val partner = key.other.takeIf { (last[it] ?: return@takeIf false).let { t -> atMs - t <= windowMs } }
        if (partner != null) last.clear() else last[key] = atMs
        return partner
    }
}
