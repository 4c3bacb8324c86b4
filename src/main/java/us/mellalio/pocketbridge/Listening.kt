package us.mellalio.pocketbridge

/** Speech-time accounting for live listening. */
class Listening(private val rate: Int) {
    private var speechFrames = 0

    /** Adds one voice-activity verdict. */
    fun add(voiced: Boolean) {
        if (voiced) speechFrames++
    }

    /** Speech so far, in seconds. */
    fun getSpeechS(): Double {
        // Each verdict covers 512 samples: 100 voiced verdicts at 16000 Hz is 3.2 s.
        return speechFrames * FrameSpeech.FRAME.toDouble() / rate
    }
}
