package us.mellalio.pocketbridge

import kotlin.math.log10
import kotlin.math.sqrt

/** Signal levels, measured on the capture stream. */
object Levels {
    /** Per-channel dBFS (digital full scale) for one interleaved block. */
    fun dbfs(pcm: ShortArray, count: Int, channels: Int): List<Double> {
        // Trailing samples that don't fill a whole frame are ignored.
        val frames = count / channels
        return (0 until channels).map { ch ->
            if (frames == 0) return@map -200.0
            var sum = 0.0
            for (f in 0 until frames) {
                val v = pcm[f * channels + ch].toDouble()
                sum += v * v
            }
            // Dividing by 32768 puts full scale at 1.0; an RMS of 16384 gives 0.5, about -6 dBFS.
            val rms = sqrt(sum / frames) / 32768.0
            // Silence gets -200 rather than negative infinity.
            if (rms <= 0.0) -200.0 else 20 * log10(rms)
        }
    }

    /** True when every channel is at or below the dead level. */
    fun allDead(levels: List<Double>, deadDbfs: Double): Boolean =
        levels.all { it <= deadDbfs }

    /** Live capture channels: map each to its channel, keep the ones above the floor. */
    fun live(levels: List<Double>, captured: List<Int>, floorDbfs: Double): List<Int> =
        captured.filterIndexed { i, _ -> levels[i] > floorDbfs }
}
