package us.mellalio.pocketbridge

/**
 * The operator's notice, and the message shown when the owner print is
 * missing: with no owner print nothing is kept.
 */
object Notice {
    const val TELL = "Tell the people you're with that you're recording"

    /**
     * Added in parentheses after TELL only when the tone is on and muted.
     */
    const val TONE_MUTED = "start tone muted"

    val MAKE_PRINT = "Open Orlæg: Settings -> Voices -> This is me"

    /**
     * MAKE_PRINT has no final period, so one is added here.
     */
    val PRINT_MISSING = "Your voice print is missing, so nothing is kept. $MAKE_PRINT."

    /** The notice line, noting a muted start tone when the tone is on. */
    fun kept(toneOn: Boolean, muted: Boolean): String =
        if (toneOn && muted) "$TELL ($TONE_MUTED)" else TELL

    /** True when the stream volume is zero or the ringer is not in normal mode. */
    fun toneMuted(streamVolume: Int, ringerNormal: Boolean): Boolean =
        streamVolume <= 0 || !ringerNormal
}
