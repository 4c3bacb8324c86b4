package us.mellalio.pocketbridge

/** A stretch of speech: the audio, and when it ended. */
class SpeechWindow(
    val samples: FloatArray,
    val end: Long,
)
