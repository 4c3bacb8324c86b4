package us.mellalio.pocketbridge

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * The owner's notice tune: two notes, the first at [firstHz], the
 * second at [secondHz].
 *
 * Tunes, not tones — the shape is what is learned by ear. Generated,
 * not stored: the same numbers sound the same forever, and the tune
 * changes by changing the numbers.
 */
class Chime(
    private val firstHz: Double,
    private val secondHz: Double,
    private val noteMs: Double,
    private val gain: Double,
    private val rate: Int,
) {
    /** The tune: first note at firstHz, then secondHz, 16-bit mono. */
    fun samples(): ShortArray {
        // Samples per note, truncated: at 16000 Hz and 250 ms that is 4000. A zero here leaves the
        // tune empty, so the loop never divides by it.
        val perNote = (rate * noteMs / 1000).toInt()
        // At 16000 Hz the 20 ms ramp is 320 samples. If that exceeds half a note, the note never
        // reaches full loudness.
        val fade = (rate * FADE_MS / 1000).toInt()
        val out = ShortArray(2 * perNote)
        for (i in out.indices) {
            val freq = if (i < perNote) firstHz else secondHz
            // Each note restarts its sine at phase zero. The faded edges put that jump where the
            // level is zero.
            val inTone = i % perNote
            // Full loudness away from the edges: a click is not a tune.
            val edge = min(inTone, perNote - 1 - inTone)
            // Raised-cosine ramp: 0 at the very edge, 0.5 halfway through the fade, 1 from the end
            // of the fade on.
            val env = if (edge < fade) 0.5 - 0.5 * cos(PI * edge / fade) else 1.0
            val v = gain * env * sin(2 * PI * freq * inTone / rate)
            // toShort keeps only the low 16 bits, so gain must stay at or below 1 for the waveform
            // not to wrap.
            out[i] = (v * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /** How long the tune takes. */
    val durationMs: Long get() = (2 * noteMs).toLong()

    /** Sound it as a notification. */
    fun play() {
        val audio = samples()
        // Static mode plays one buffer holding the whole tune: two bytes per 16-bit sample.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(audio.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // A static track must hold its data before play() is called.
        track.write(audio, 0, audio.size)
        track.play()
        // Let it finish before letting go of it.
        thread(name = "start-tone") {
            // The wait runs on its own thread so play() returns at once. The track is freed 300 ms
            // after the tune's length.
            Thread.sleep(durationMs + RELEASE_AFTER_MS)
            track.release()
        }
    }

    companion object {
        private const val FADE_MS = 20.0

        // A beat past the tune, before letting go of it.
        private const val RELEASE_AFTER_MS = 300L

        /** The owner's tune, as PhoneConfig hears it. */
        fun configured(rate: Int = PhoneConfig.sampleRate) = Chime(
            PhoneConfig.ownerToneFirstHz, PhoneConfig.ownerToneSecondHz,
            PhoneConfig.ownerToneNoteMs, PhoneConfig.ownerToneGain, rate,
        )

        /** Would the notices sound at all? [Notice.toneMuted] states the law. */
        fun muted(c: Context): Boolean {
            // Only the notification stream's volume and the ringer mode decide this.
            val audio = c.getSystemService(AudioManager::class.java)
            return Notice.toneMuted(
                audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                audio.ringerMode == AudioManager.RINGER_MODE_NORMAL,
            )
        }
    }
}
