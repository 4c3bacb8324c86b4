package us.mellalio.pocketbridge

/** Mixes interleaved PCM down to mono frames and has each one judged
    as speech or not. */
class JudgedFrames(
    private val speech: FrameSpeech,
    private val channels: Int,
    private val tap: FrameTap? = null,
) {

    /** The frame being filled, until the judge has its
     * [FrameSpeech.FRAME] samples. */
    private val frame = FloatArray(FrameSpeech.FRAME)
    private var filled = 0

    /** How many channels of the current sample have been summed, and
     * their sum. */
    private var inChannel = 0
    private var sum = 0.0

    /** Feed [n] interleaved samples of [pcm] from [from]; [judged]
     * hears each full frame's verdict. */
    fun feed(pcm: ShortArray, from: Int, n: Int, judged: (Boolean) -> Unit) {

        for (i in from until from + n) {
            // Dividing by 32768 scales 16-bit samples into [-1, 1).
            sum += pcm[i] / 32768.0
            // Once every channel of this sample is in, its average is
            // one mono value.
            inChannel += 1
            // The count and sum survive across feed calls, so a sample split between calls still
            // completes.
            if (inChannel < channels) continue
            frame[filled++] = (sum / channels).toFloat()
            sum = 0.0
            inChannel = 0

            if (filled == frame.size) {
                val verdict = speech.isSpeech(frame)
                // The same array is refilled for the next frame; a tap keeping samples must copy
                // them.
                tap?.frame(frame, verdict)
                judged(verdict)

                filled = 0
            }
        }
    }
}
