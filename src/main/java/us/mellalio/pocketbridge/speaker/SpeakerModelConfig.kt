package us.mellalio.pocketbridge.speaker

object SpeakerModelConfig {
    /** A filename, not a path: the model ships in the APK's assets. */
    val modelAsset = "redimnet-b4.onnx"
    /**
     * Matches OnnxSpeakerModel.id when the default asset is used.
     */
    val modelId: String = modelAsset.removeSuffix(".onnx")
    val threads: Int = "4".toInt()
}
