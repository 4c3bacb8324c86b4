package us.mellalio.pocketbridge.speaker

import us.mellalio.pocketbridge.recorder.BuildConfig

object SpeakerModelConfig {
    /** A filename, not a path: the model ships in the APK's assets. */
    val modelAsset = BuildConfig.SPEAKER_MODEL_ASSET
    /**
     * Matches OnnxSpeakerModel.id when the default asset is used.
     */
    val modelId: String = modelAsset.removeSuffix(".onnx")
    val threads: Int = BuildConfig.SPEAKER_THREADS.toInt()
}
