package us.mellalio.pocketbridge

/**
 * Decides when talk is over, from whether each frame is voiced.
 *
 * A full window counts as speech once enough of it is voiced; the talk
 * is over once the silence since the last speech — or since the start,
 * if nobody spoke — has run long enough.
 */
class EndOfTalk(
  private val rate: Int,
  private val rule: TalkRule = TalkRule.configured,
) {
  var over = false
    private set

  /** Whether any speech has been heard yet. */
  val heardSpeech: Boolean get() = lastSpeech >= 0

  /**
   * 512 samples at 16000 Hz is 0.032 s, so a 3 s window is 93 frames and readings come every 31.
   */
  private val frameS = FrameSpeech.FRAME.toDouble() / rate

  /** Voiced or not, frame by frame, over the last window, recycled.
    * (Deque<Boolean> would box one value per frame.) */
  private val ring = BooleanArray((rule.windowS / frameS).toInt())

  // The verdict is re-read once a second's worth of frames.
  private val evaluateEvery = (1.0 / frameS).toInt()

  // Frames added since the last reset.
  private var written = 0L 

  // The last voiced frame of a window judged speech; -1 until then.
  private var lastSpeech = -1L 

  // The last voiced frame; -1 until then.
  private var lastVoiced = -1L

  fun reset() {
    ring.fill(false)
    written = 0
    lastSpeech = -1
    lastVoiced = -1
    over = false
  }

  /**
   * Add a frame; read the verdict every second.
   *
   * @return whether the talk is over, as read at this frame; false
   *   between readings
   */
  fun add(voiced: Boolean): Boolean {
    ring[(written % ring.size).toInt()] = voiced
    written += 1
    // Counts are 1-based, so lastVoiced × 512 is the sample just past that frame.
    if (voiced) lastVoiced = written
    if (written % evaluateEvery == 0L) {
      return evaluate()
    }
    return false
  }

  /**
   * Marks speech if enough of a full window is voiced, then decides
   * whether the silence since has run long enough.
   */
  private fun evaluate(): Boolean {
    // No verdict on speech until the ring has been filled once.
    if (written >= ring.size) {
      var voiced = 0
      for (b in ring) {
        if (b) voiced += 1
      }
      // minVoiced is a fraction: 0.3 with 93 frames needs 28 voiced.
      if (voiced >= rule.minVoiced * ring.size) lastSpeech = lastVoiced
    }

    val silence = (written - lastSpeech.coerceAtLeast(0L)) * frameS
    // Silence is counted from the start when nobody spoke, and is then held to the neverSpokeS
    // limit.
    over = silence >= if (lastSpeech >= 0) rule.silenceS else rule.neverSpokeS
    return over
  }

  /**
   * Where to cut, as a sample: the end of the last speech plus the
   * rule's margin; null if nobody spoke.
   */
  val cutAt: Long? get() = if (lastSpeech < 0) null else lastSpeech * FrameSpeech.FRAME + (rule.marginS * rate).toLong()
}
