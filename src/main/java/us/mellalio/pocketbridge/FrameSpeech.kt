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
    const val FRAME = 512
  }
}
