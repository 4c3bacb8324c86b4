package com.zalsarex.volume

/**
 * The two volume-key front ends report the same keys to one [Chord], so the
 * same key arriving from both within [windowMs] counts as one press, not two.
 *
 *  - [press] feeds the chord and, when a chord completes, says whether the
 *    first key's effect must be undone ([Result.undo]).
 *  - [handBack] tells whether a key the chord did not claim may be handed back.
 *  - [handedBack] records that a key was handed back and whether that changed
 *    anything, so a later chord can undo it.
 */
class VolumeKeys(private val windowMs: Long) {
    /** Which front end reported a key press. */
    enum class From(val label: String) {
        ACCESSIBILITY("accessibility"),
        SESSION("media session"),
    }

    /** Whether the press completed a chord, and the handed-back key to undo, if any. */
    data class Result(val chord: Boolean, val undo: Key?)

    private val chord = Chord(windowMs)

    /** When the accessibility front end last reported each key. */
    private val seenByAccessibility = HashMap<Key, Long>()

    /** Keys handed back: when, and whether handing back changed anything. */
    private val handed = HashMap<Key, Pair<Long, Boolean>>()

    /** First keys of completed chords that were not handed back, and when. */
    private val swallow = HashMap<Key, Long>()

    /**
     * [atMs] is when the key was pressed. A media-session report of a key the
     * accessibility front end reported within [windowMs] is ignored, so nothing
     * is counted twice.
     */
    @Synchronized
    fun press(from: From, key: Key, atMs: Long): Result {
        if (from == From.SESSION) {
            val seen = seenByAccessibility[key]
            // With windowMs 300 and accessibility seeing UP at 1000, a session UP at 1200 is
            // dropped but one at 1301 counts.
            if (seen != null && atMs - seen <= windowMs) return Result(false, null)
        } else {
            // Only accessibility reports are recorded, so session reports never suppress each
            // other.
            seenByAccessibility[key] = atMs
        }
        // No chord completed, so there is nothing to undo.
        val first = chord.press(key, atMs) ?: return Result(false, null)
        // Removed either way, so a hand-back record serves at most one chord.
        val held = handed.remove(first)
        // A hand-back older than windowMs is treated as if the key was never handed back.
        val echoed = held?.takeIf { atMs - it.first <= windowMs }
        if (echoed == null) swallow[first] = atMs // not handed back, so keep it swallowed
        // Undo is requested only when the hand-back actually changed something.
        return Result(true, if (echoed?.second == true) first else null)
    }

    /**
     * Whether [key] pressed at [atMs] may be handed back: yes unless it was
     * swallowed as a chord's first key within [windowMs].
     */
    @Synchronized
    fun handBack(key: Key, atMs: Long): Boolean {
        // Each swallow record answers a single query; a key never swallowed may always be handed
        // back.
        val first = swallow.remove(key) ?: return true
        // Swallowed at 1000 with windowMs 300: at 1300 it is held, at 1301 it is handed back.
        return atMs - first > windowMs
    }

    /** Records that [key] was handed back at [atMs] and whether that [changed] anything. */
    @Synchronized
    fun handedBack(key: Key, atMs: Long, changed: Boolean) {
        // Only the latest hand-back per key is kept.
        handed[key] = atMs to changed
    }
}
