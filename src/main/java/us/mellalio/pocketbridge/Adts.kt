package us.mellalio.pocketbridge

import java.io.File
import java.io.RandomAccessFile

/** ADTS: the 7-byte header before each raw AAC frame, which makes a .aac file playable as it grows. */
object Adts {
    const val HEADER = 7

    /** Each AAC frame holds this many samples. */
    const val SAMPLES_PER_FRAME = 1024L

    private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** The header of an AAC-LC frame of [payload] bytes, without CRC. */
    fun header(payload: Int, rate: Int, channels: Int): ByteArray {
        val length = payload + HEADER
        val rateIndex = RATES.indexOf(rate)
        require(rateIndex >= 0) { "no ADTS index for $rate Hz" }
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            ((1 shl 6) or (rateIndex shl 2) or (channels shr 2)).toByte(),
            (((channels and 3) shl 6) or (length shr 11)).toByte(),
            ((length shr 3) and 0xFF).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        )
    }

    /**
     * Cut [file] back to its last whole frame, and return the samples that its whole frames hold.
     * Reading stops at the first byte that does not begin a frame.
     */
    fun keepWholeFrames(file: File): Long {
        val bytes = if (file.exists()) file.readBytes() else return 0
        var at = 0
        var frames = 0L
        while (at + HEADER <= bytes.size &&
            bytes[at] == 0xFF.toByte() && (bytes[at + 1].toInt() and 0xF6) == 0xF0
        ) {
            val length = ((bytes[at + 3].toInt() and 3) shl 11) or
                ((bytes[at + 4].toInt() and 0xFF) shl 3) or
                ((bytes[at + 5].toInt() and 0xFF) shr 5)
            if (length < HEADER || at + length > bytes.size) break
            at += length
            frames++
        }
        RandomAccessFile(file, "rw").use { it.setLength(at.toLong()) }
        return frames * SAMPLES_PER_FRAME
    }
}
