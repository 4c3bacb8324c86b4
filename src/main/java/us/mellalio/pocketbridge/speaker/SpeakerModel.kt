package us.mellalio.pocketbridge.speaker

/** Who is speaking to us? The model answers with an embedding: a vector of numbers that is the speaker's print. */
interface SpeakerModel {
    /**
     * The ONNX implementation returns prints already scaled to length 1.
     */
    fun embed(wave16k: FloatArray): FloatArray
    val id: String
}
