/*
 * Tests Spool, a folder per day that holds recordings with a JSON capture sidecar beside each
 * audio file, and the code that feeds it. The tests cover chunks that are begun, sealed, dropped
 * or salvaged when left unsealed, ChunkSink's holding buffer, the chunk arithmetic, and Pull,
 * which copies new recordings from a Source into the spool. Each test gets its own temporary
 * folder. chunk() writes one byte, so a chunk is not empty unless a test truncates it.
 */
package us.mellalio.pocketbridge

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpoolTest {
    private val dir = Files.createTempDirectory("spool").toFile()
    private val spool = Spool(dir)

    /**
     * The sample rate lets a length in samples become seconds, and continues marks a chunk that
     * follows an earlier one.
     */
    private fun capture(continues: Boolean) = JSONObject().put("sample_rate", 16000).put("continues", continues)

    /**
     * Begins a chunk under a fixed day and writes one byte so its audio is not empty.
     */
    private fun chunk(name: String, continues: Boolean = false) =
        spool.begin(Recording("2026-12-16", name, 0, "aac"), capture(continues)).also { it.audio.writeBytes(byteArrayOf(1)) }

    private fun files() = dir.walk().filter { it.isFile }.map { it.name }.sorted().toList()

    @Test
    fun putHasAllCaptureRemove() {
        val r = Recording("2026-12-16", "20261216_100000", 5, "mp3")
        assertFalse(spool.has(r))
        spool.put(r, byteArrayOf(1, 2, 3), "{\"mic\":1}")
        assertTrue(spool.has(r))
        val (listed, file) = spool.all().single()
        // The listing rebuilds the recording from its files with durationS 0, so the duration
        // given to put is not kept.
        assertEquals(r.copy(durationS = 0), listed)
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        assertEquals("{\"mic\":1}", spool.capture(r))
        spool.remove(r)
        assertEquals(emptyList<String>(), files())
        assertNull(spool.capture(r))
    }

    @Test
    fun chunksAreSealedByTheirLengthOrDropped() {
        // 24000 samples at 16000 per second is 1.5 s, stored as 2; ended=false is written into the
        // sidecar.
        val kept = chunk("PH261216_100000").seal(24000, ended = false)!!
        assertEquals(2, kept.durationS)
        val sealed = JSONObject(spool.capture(kept)!!)
        assertEquals(2, sealed.getInt("duration_s"))
        assertFalse(sealed.getBoolean("ended"))
        assertEquals(listOf("PH261216_100000.aac", "PH261216_100000.json"), files())

        // Under a second: dropped unless it continues an earlier chunk; empty: always dropped.
        assertNull(chunk("PH261216_100100").seal(15999, ended = true))
        // 8000 samples is half a second, kept as 1 because this chunk continues an earlier one.
        assertEquals(1, chunk("PH261216_100200", continues = true).seal(8000, ended = true)!!.durationS)
        assertNull(chunk("PH261216_100300", continues = true).seal(0, ended = true))
        chunk("PH261216_100400").drop()
        // Only the first chunk and the continuing one remain listed; dropped chunks leave no files
        // behind.
        assertEquals(listOf("PH261216_100000", "PH261216_100200"), spool.all().map { it.first.name })
    }

    @Test
    fun anUnsealedChunkIsSalvagedToItsLastWholeFrame() {
        // The frame is 17 bytes: a 7-byte header plus 10 bytes of payload.
        val frame = Adts.header(10, 16000, 1) + ByteArray(10)
        val left = chunk("PH261216_110000")
        // Writing an empty array clears the one byte that chunk() put there, so the file holds
        // only frames.
        left.audio.writeBytes(ByteArray(0))
        for (i in 1..16) left.audio.appendBytes(frame)
        // The last frame is cut to 12 bytes, so salvage trims back to 16 whole frames, 16 × 17 =
        // 272 bytes.
        left.audio.appendBytes(frame.copyOf(12))
        val salvaged = spool.unsealed().single().salvage()!!
        assertEquals(Recording("2026-12-16", "PH261216_110000", 1, "aac"), salvaged)
        assertEquals(16L * 17, File(dir, "2026-12-16/PH261216_110000.aac").length())
        // Salvage marks the recording ended, and it no longer shows as unsealed.
        assertTrue(JSONObject(spool.capture(salvaged)!!).getBoolean("ended"))
        assertEquals(emptyList<Any>(), spool.unsealed())
    }

    @Test
    fun chunkSinkHoldsLetsGoReleasesAndDiscards() {
        var droppedAtBegin = -1L
        // The begin callback stores the count it is given and opens a chunk; after release the
        // test expects 2048 there.
        val sink = ChunkSink({ droppedAtBegin = it; chunk("PH261216_120000") }, held = true)
        for (b in 1..3) sink.add(ByteArray(4) { b.toByte() })
        assertEquals(12L, sink.bytes)
        // holdFrom(3000) drops all but the last 4-byte piece; the test expects dropped to read
        // 2048 and bytes to read 4.
        sink.holdFrom(3000)
        assertEquals(2048L, sink.dropped)
        assertEquals(4L, sink.bytes)
        // release returns the dropped count and hands the same count to the begin callback.
        assertEquals(2048L, sink.release())
        assertEquals(2048L, droppedAtBegin)
        sink.add(ByteArray(4) { 4 })
        sink.close()
        // The chunk holds the kept third piece followed by the piece added after release.
        assertArrayEquals(ByteArray(4) { 3 } + ByteArray(4) { 4 }, sink.chunk!!.audio.readBytes())
        sink.discard()
        // discard removes the chunk's files.
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun chunkArithmetic() {
        // 48000 × 60 × 30 = 86,400,000 frames, thirty minutes at 48 kHz.
        assertEquals(86_400_000L, Chunks.framesPerChunk(48000, 30))
        // The result matches 1000 ms plus 24000 samples at 16000 per second (1500 ms).
        assertEquals(2500L, Chunks.startMs(1000, 24000, 16000))
        // For a 60 s span and 1.5, the window reaches 90 s before the start and 150 s after it;
        // the defaults give 30 minutes before and 40 after.
        assertEquals(-90_000L to 150_000L, Chunks.eventsSpan(0, 60_000, 1.5))
        assertEquals(-1_800_000L to 2_400_000L, Chunks.eventsSpan(0))
        // The epoch time becomes a day folder and a PH name made of the two-digit year, month and
        // day, an underscore, and the same time of day as the UTC ISO string below.
        assertEquals(Recording("2026-12-16", "PH261216_093005", 0, "aac"), Chunks.recording(1_797_413_405_000, 0))
        assertEquals("2026-12-16T09:30:05Z", Chunks.iso(1_797_413_405_000))
    }

    @Test
    fun pullCopiesWhatIsNewAndGoesOnPastAFailure() {
        val day = "2026-12-16"
        // Five recordings: one new from the recorder, one phone chunk, one whose key is already
        // known, one already in the spool and one whose fetch fails.
        val recorder = Recording(day, "20261216_120000", 3, "mp3")
        val phone = Recording(day, "PH261216_110000", 2, "aac")
        val inDrive = Recording(day, "20261216_080000", 1, "mp3")
        val spooled = Recording(day, "20261216_090000", 1, "mp3")
        val broken = Recording(day, "20261216_130000", 1, "mp3")
        spool.put(spooled, ByteArray(1))
        val fetched = mutableListOf<String>()
        // fetch fails for broken; otherwise it reports the duration in ms and returns one byte per
        // second of duration.
        val source = object : Source {
            override suspend fun recordings() = listOf(broken, recorder, spooled, inDrive, phone)
            override suspend fun fetch(rec: Recording, progress: (Long) -> Unit): ByteArray {
                fetched += rec.name
                if (rec == broken) throw BadTransfer("the link dropped")
                progress(rec.durationS * 1000L)
                return ByteArray(rec.durationS) { 7 }
            }
            override suspend fun capture(rec: Recording) = "{\"of\":\"${rec.name}\"}"
        }
        val log = mutableListOf<String>()
        val progress = mutableListOf<Progress>()
        var listed = emptyList<String>()
        // inDrive's key is passed as already present, so it is listed but never fetched.
        val copied = runBlocking {
            Pull(source, spool, setOf(inDrive.key), log::add, progress::add, listed = { all -> listed = all.map { it.name } }).run()
        }
        // The list handed to listed is in time order, with the PH name placed among the others by
        // its time rather than by string order.
        assertEquals(listOf(inDrive, spooled, phone, recorder, broken).map { it.name }, listed)
        // Only the two new recordings are copied; the failure is logged and the run still returns
        // normally.
        assertEquals(listOf(phone, recorder), copied)
        assertEquals(listOf(phone, recorder, broken).map { it.name }, fetched)
        assertEquals("{\"of\":\"PH261216_110000\"}", spool.capture(phone))
        assertEquals("Copying the 2026-12-16 PH261216_110000 recording (0:02) from the recorder", log[0])
        assertEquals("Could not copy the 2026-12-16 20261216_130000 recording (the link dropped); will retry", log.last())
        // Progress totals 6 seconds across phone, recorder and broken (2 + 3 + 1), and after the
        // recorder 5 of them are done.
        assertEquals(Progress(recorder, 5 * BYTES_PER_SECOND, 6 * BYTES_PER_SECOND), progress.last())
    }
}
