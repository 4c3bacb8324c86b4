/*
 * Tests the speech side. It covers Silero voice activity judged in 512-sample frames, and the
 * Listening and EndOfTalk counters that turn those verdicts into speech time and an end point. It
 * also tests the ONNX speaker model, the owner's voice print kept sealed on disk, KeystoreSealer
 * and the Vectors helpers. Audio comes from a raw 16 kHz resource read as little-endian 16-bit
 * samples. The sealing tests call AndroidKeyStoreStandIn.install() before they seal anything.
 */
package us.mellalio.pocketbridge

import androidkeystore.AndroidKeyStoreStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.AEADBadTagException
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.mellalio.pocketbridge.speaker.OnnxSpeakerModel
import us.mellalio.pocketbridge.speaker.SpeakerModelConfig
import us.mellalio.pocketbridge.speaker.Vectors

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val c get() = RuntimeEnvironment.getApplication()

    /** Six seconds of speech at 16 kHz, made once with espeak-ng and sox. */
    private fun speech(): ShortArray {
        val bytes = javaClass.getResource("/speech16k.raw")!!.readBytes()
        // Two bytes make each sample, little-endian, copied into a short array half the byte
        // length.
        return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    @Test
    fun sileroHearsSpeechAndNotSilenceAndTheTalkEnds() {
        val verdicts = mutableListOf<Boolean>()
        val listening = Listening(16000)
        val end = EndOfTalk(16000, TalkRule.configured)
        Silero(c).use { vad ->
            val frames = JudgedFrames(vad, channels = 1)
            val pcm = speech()
            // Fed in uneven pieces, as a microphone hands them over.
            frames.feed(pcm, 0, 1000) { verdicts += it }
            // Pieces of 1000 and then the rest still give one verdict per whole 512 samples, so
            // leftover samples carry over between feeds.
            frames.feed(pcm, 1000, pcm.size - 1000) { verdicts += it }
            val speechVerdicts = verdicts.size
            // Three seconds of zeros; the last 40 verdicts, about 1.3 s, must all be silence.
            frames.feed(ShortArray(16000 * 3), 0, 16000 * 3) { verdicts += it }
            assertEquals(pcm.size / 512, speechVerdicts)
            assertTrue(verdicts.take(speechVerdicts).count { it } > speechVerdicts / 2)
            assertFalse(verdicts.takeLast(40).any { it })
        }
        verdicts.forEach { listening.add(it); end.add(it) }
        // Speech time is voiced frames × 512 / 16000, which is 32 ms per frame.
        assertEquals(verdicts.count { it } * 512 / 16000.0, listening.getSpeechS(), 1e-9)
        assertFalse(end.over)
        // Once a whole window is judged, the speech counts; 150 s of silence after it end the talk.
        var frames = 0
        // Counts further silent frames until add reports the end; the range allows for the silence
        // already fed after the speech.
        while (!end.add(false)) frames++
        assertTrue(end.heardSpeech)
        assertTrue(frames * 512 / 16000.0 in 140.0..152.0)
        // The cut is the end of the last voiced frame, plus the 30 s margin.
        assertEquals((verdicts.lastIndexOf(true) + 1L) * 512 + 30 * 16000, end.cutAt)
        // atBoundary is true when speech was heard and the talk is over; with no speech heard it
        // stays false even when the talk is over.
        assertTrue(SessionEnd.atBoundary(true, end.heardSpeech, end.over))
        assertFalse(SessionEnd.atBoundary(true, false, true))
    }

    @Test
    fun nobodySpeakingEndsTheTalkAfterTheNeverSpokeLimit() {
        val end = EndOfTalk(16000, TalkRule(3.0, 0.3, 5.0, 10.0, 1.0))
        var frames = 1
        // Frames are counted from 1 so the call that returns true is included; the loop ends after
        // about 10 s of silent frames.
        while (!end.add(false)) frames++
        assertEquals(10.0, frames * 512 / 16000.0, 1.0)
        assertFalse(end.heardSpeech)
        // With no speech heard there is no cut point.
        assertNull(end.cutAt)
    }

    @Test
    fun theSpeakerModelGivesAUnitPrintThatFollowsTheWave() {
        OnnxSpeakerModel(c, asset = "tiny-speaker.onnx", threads = 1).use { model ->
            assertEquals("tiny-speaker", model.id)
            fun wave(f: Double, a: Double) = FloatArray(16000) { (a * sin(2 * Math.PI * f * it / 16000)).toFloat() }
            // The same 200 Hz tone at two loudnesses: the prints differ, each has length 1, and
            // the same input gives the same print again.
            val quiet = model.embed(wave(200.0, 0.1))
            val loud = model.embed(wave(200.0, 0.9))
            assertEquals(1.0, sqrt(loud.sumOf { it.toDouble() * it }), 1e-5)
            assertNotEquals(quiet.toList(), loud.toList())
            assertArrayEquals(loud, model.embed(wave(200.0, 0.9)), 1e-6f)
            // The model's data file ends up under filesDir/speaker.
            assertTrue(File(c.filesDir, "speaker/tiny-speaker.onnx.data").exists())
        }
    }

    @Test
    fun theOwnerPrintIsMadeSealedAndReadBackForItsModelOnly() {
        AndroidKeyStoreStandIn.install()
        val a = Recording("2026-12-16", "PH261216_100000", 60, "aac")
        val b = a.copy(name = "PH261216_110000")
        // Two sources from one recording make no print, while sources from two recordings do.
        assertNull(OwnerPrint.make(listOf(OwnerSource(a, floatArrayOf(1f, 0f)), OwnerSource(a, floatArrayOf(0f, 1f)))))
        val print = OwnerPrint.make(listOf(OwnerSource(a, floatArrayOf(2f, 0f)), OwnerSource(b, floatArrayOf(0f, 5f))))!!
        // Each source is made unit length before averaging: (1,0) and (0,1) average to (0.5,0.5),
        // which scales to 0.7071 each. Averaging the raw (2,0) and (0,5) would not give equal
        // parts.
        assertArrayEquals(floatArrayOf(0.70710677f, 0.70710677f), print, 1e-6f)

        val store = OwnerPrint.store(c)
        assertEquals(SpeakerModelConfig.modelId, store.modelId)
        store.set(floatArrayOf(3f, 4f))
        // set stores (3,4) as its unit vector, (0.6,0.8).
        assertArrayEquals(floatArrayOf(0.6f, 0.8f), store.get(), 1e-6f)
        val file = File(c.noBackupFilesDir, "owner_print.bin")
        // The stored bytes do not contain the text vector in plain form.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("vector"))
        // Another model's print reads as absent, and stays.
        assertNull(OwnerPrintStore(file, KeystoreSealer("zalsarex-owner"), "other-model").get())
        assertTrue(file.exists())
        store.clear()
        assertNull(store.get())
        // A damaged print is dropped.
        store.set(floatArrayOf(1f, 0f))
        // Changing one byte makes opening fail; get then returns null and deletes the file.
        file.writeBytes(file.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertNull(store.get())
        assertFalse(file.exists())
    }

    @Test
    fun theSealerOpensOnlyWhatItSealed() {
        AndroidKeyStoreStandIn.install()
        val sealer = KeystoreSealer("test-session")
        val sealed = sealer.seal("plain".toByteArray())
        // Five bytes of text seal into 33, a fixed 28 bytes more.
        assertEquals(5 + 28, sealed.size)
        // Sealing the same text twice gives different bytes.
        assertNotEquals(sealed.toList(), sealer.seal("plain".toByteArray()).toList())
        assertEquals("plain", String(sealer.open(sealed)))
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { sealer.open(sealed) }
        // A sealer under another alias cannot open it.
        assertThrows(AEADBadTagException::class.java) { KeystoreSealer("other").open(sealer.seal(byteArrayOf(1))) }
        // Twelve bytes are shorter than the 28-byte overhead and are refused as an argument error.
        assertThrows(IllegalArgumentException::class.java) { sealer.open(ByteArray(12)) }
    }

    @Test
    fun vectors() {
        // Orthogonal vectors give 0, and opposite unit vectors give -1.
        assertEquals(0.0, Vectors.cosine(floatArrayOf(1f, 0f), floatArrayOf(0f, 1f)), 0.0)
        assertEquals(-1.0, Vectors.cosine(Vectors.unit(floatArrayOf(3f, 0f)), floatArrayOf(-1f, 0f)), 1e-9)
        assertThrows(IllegalArgumentException::class.java) { Vectors.unit(floatArrayOf(0f, 0f)) }
        assertThrows(IllegalArgumentException::class.java) { Vectors.cosine(floatArrayOf(1f), floatArrayOf(1f, 0f)) }
        // Opposite vectors sum to zero, which has no direction, so centroid throws.
        assertThrows(IllegalArgumentException::class.java) { Vectors.centroid(listOf(floatArrayOf(1f, 0f), floatArrayOf(-1f, 0f))) }
    }
}
