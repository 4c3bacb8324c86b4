package us.mellalio.pocketbridge.speaker

import kotlin.math.sqrt

object Vectors {
    /** Scales a print to length 1, so that prints compare by the angle between them, not by their size. */
    fun unit(v: FloatArray): FloatArray {
        var sq = 0.0
        for (x in v) sq += x.toDouble() * x
        val norm = sqrt(sq).toFloat()
        // A zero print would divide by zero and fill the result with NaN.
        require(norm > 0f) { "a print of no length" }
        return FloatArray(v.size) { v[it] / norm }
    }

    /** For prints of length 1 the dot product is the cosine: 1 is complete agreement, 0 is indifference, -1 is opposition. */
    fun cosine(a: FloatArray, b: FloatArray): Double {
        require(a.size == b.size) { "prints of ${a.size} and ${b.size} numbers" }
        // Inputs not of length 1 give the plain dot product, not the cosine.
        var dot = 0.0
        for (i in a.indices) dot += a[i].toDouble() * b[i]
        return dot
    }

    /** The centre of the prints, scaled back to length 1. */
    fun centroid(vs: List<FloatArray>): FloatArray {
        // Throws on an empty list; the first print fixes the size.
        val n = vs.first().size
        val sum = FloatArray(n) { i -> vs.sumOf { it[i].toDouble() }.toFloat() }
        // Prints that cancel out sum to zero, and unit then throws.
        return unit(sum)
    }
}
