package us.mellalio.pocketbridge

/** One microphone the phone reported. Plain data. */
data class Mic(
    val id: String,
    val location: String,
    val direction: String,
    val type: String,
    val channel: Int?,
    val position: List<Float>,
    val sensitivity: Float?,
    val minSpl: Float?,
    val maxSpl: Float?,
)
