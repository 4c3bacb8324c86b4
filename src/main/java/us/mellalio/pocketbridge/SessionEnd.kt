package us.mellalio.pocketbridge

/**
 * A session in which no speech is heard never reaches a boundary.
 */
object SessionEnd {
    /** True only when all three hold: a session, speech heard in it, and the
     * talk over. */
    fun atBoundary(session: Boolean, heardSpeech: Boolean, talkOver: Boolean) =
        session && heardSpeech && talkOver
}
