package us.mellalio.pocketbridge

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The phone's durable store of recordings: audio files grouped into day
 * directories, each with an optional JSON capture sidecar. Audio is written to
 * a `.part` file first and only renamed into place once complete, so `has`
 * never reports a half-written recording.
 */
class Spool(private val dir: File) {

    constructor(c: Context) : this(File(c.filesDir, "spool"))

    private fun file(r: Recording) = File(File(dir, r.date), r.fileName)
    private fun part(r: Recording) = File(File(dir, r.date), r.fileName + PART)
    private fun sidecar(r: Recording) = File(File(dir, r.date), r.name + ".json")

    private fun moveIntoPlace(r: Recording) {
        // renameTo reports failure with false, not an exception, so it is turned into one here.
        if (!part(r).renameTo(file(r))) throw IOException("cannot move ${part(r)} into place")
    }

    /** Every file in the spool's day directories accepted by [take], paired with its day name. */
    private fun listed(take: (File) -> Boolean): List<Pair<String, File>> {
        // A missing spool directory lists as null, which counts as an empty spool.
        val days = dir.listFiles()?.filter { it.isDirectory } ?: emptyList()
        return days.flatMap { day ->
            (day.listFiles() ?: emptyArray())
                .filter(take)
                .map { day.name to it }
        }
    }

    fun has(r: Recording) = file(r).exists()

    fun put(r: Recording, bytes: ByteArray, capture: String? = null) {
        File(dir, r.date).mkdirs()
        part(r).writeBytes(bytes)
        // The sidecar is written before the rename, so it is present by the time the audio
        // appears.
        if (capture != null) sidecar(r).writeText(capture)
        moveIntoPlace(r)
    }

    /** Every finished recording in the store, sorted by day and name. */
    fun all(): List<Pair<Recording, File>> =
        listed { it.extension in STREAM_EXTS }
            .map { (day, f) ->
                // The duration is not kept in the file name, so it reads back as 0.
                Recording(day, f.nameWithoutExtension, 0, f.extension) to f
            }
            .sortedBy { "${it.first.date}/${it.first.name}" }

    /** A recording's capture sidecar, or null if it has none. */
    fun capture(r: Recording): String? =
        sidecar(r).takeIf { it.exists() }?.readText()

    fun remove(r: Recording) {
        file(r).delete()
        sidecar(r).delete()
    }

    // Open-ended recordings: audio streams into a .part file, and its fate is
    // decided only when the chunk is sealed.

    /**
     * Stage a chunk for a recording that is just beginning. The capture
     * description is written now, before any audio exists.
     */
    fun begin(planned: Recording, capture: JSONObject): Chunk {
        File(dir, planned.date).mkdirs()
        // Written up front so an unsealed chunk can still be sealed later from its recorded sample
        // rate.
        sidecar(planned).writeText(capture.toString(1))
        return Chunk(planned)
    }

    /** Chunks belonging to recordings that never reached a seal. */
    fun unsealed(): List<Chunk> =
        listed { it.name.endsWith(".aac.part") }
            .map { (day, f) -> Chunk(Recording(day, f.name.removeSuffix(".aac.part"), 0, "aac")) }

    inner class Chunk(private val planned: Recording) {
        val audio get() = part(planned)

        /**
         * Empty chunks, and chunks shorter than a second that do not continue,
         * are dropped. Others get their duration from the sample count, rounded
         * to whole seconds, and are renamed into place.
         */
        fun seal(samples: Long, ended: Boolean): Recording? {
            // Needs the sidecar from `begin`, with "sample_rate" and "continues"; reading fails
            // without it.
            val c = JSONObject(sidecar(planned).readText())
            val rate = c.getInt("sample_rate")
            // Only a chunk under one second that does not continue is dropped as too short. An
            // empty chunk is always dropped.
            if (samples == 0L || (samples < rate && !c.getBoolean("continues"))) {
                drop()
                return null
            }
            // Rounds to the nearest second. At 16000 Hz, 24000 samples gives (24000 + 8000) /
            // 16000 = 2 and 23999 gives 1. Rate must be nonzero.
            val rec = planned.copy(durationS = ((samples + rate / 2) / rate).toInt())
            // The sealed sidecar is written before the rename, so once `has` sees the audio, its
            // final sidecar is already there.
            sidecar(rec).writeText(Sidecar.sealed(c, rec.durationS, ended).toString(1))
            moveIntoPlace(rec)
            return rec
        }

        /** Seal an abandoned chunk, keeping only its whole ADTS frames, as ended. */
        fun salvage(): Recording? = seal(Adts.keepWholeFrames(audio), ended = true)

        fun drop() {
            audio.delete()
            sidecar(planned).delete()
        }
    }

    companion object {
        private const val PART = ".part"
    }
}
