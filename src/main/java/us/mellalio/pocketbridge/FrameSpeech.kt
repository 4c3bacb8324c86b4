package us.mellalio.pocketbridge

/**
 * A frame speaks, or it does not.
 *
 * What judges the frame is nobody's business here.
 */
fun interface FrameSpeech {

  /** One mono frame of [FRAME] samples. */
  fun isSpeech(frame: FloatArray): Boolean

  companion object {
    /**
     * EndOfTalk writes 512 as a literal; the two must stay equal.
     */
    const val FRAME = 512
  }
}
