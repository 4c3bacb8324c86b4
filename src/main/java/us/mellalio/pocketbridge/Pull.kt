package us.mellalio.pocketbridge

/** Copies every recording the source lists that is in neither the drive nor
 * the spool into the spool, together with what the source captures for it.
 * A recording whose transfer fails is logged and left for a later run. */
class Pull(
    private val source: Source,
    private val spool: Spool,
    private val inDrive: Set<String>,
    private val log: (String) -> Unit,
    private val progress: (Progress) -> Unit = {},
    /** How the source is named in log lines. */
    private val from: String = "the recorder",
    /** Called once with every recording the source lists, sorted, before
     * anything is copied. */
    private val listed: suspend (List<Recording>) -> Unit = {},
) {
    suspend fun run(): List<Recording> {
        val copied = mutableListOf<Recording>()
        // Sorted by date, then by name with a leading "PH" read as "20", so both name forms order
        // together.
        val everything = source.recordings()
            .sortedWith(compareBy<Recording>({ it.date }, { sortableTime(it.name) }))
        listed(everything)
        // A recording already in the drive (by key) or already spooled is skipped, so reruns copy
        // only what is new.
        val todo = everything.filter {
            it.key !in inDrive && !spool.has(it)
        }
        val bytes = Batch(todo.map { it.durationS * BYTES_PER_SECOND }.toMutableList(), progress)
        todo.forEachIndexed { i, rec ->
            try {
                log("Copying the ${rec.label} recording (${rec.length}) from $from")
                val data = source.fetch(rec, bytes.item(i, rec))
                val transcript = source.capture(rec)
                spool.put(rec, data, transcript)
                // Marked finished only after the spool holds it; a failed item is never finished.
                bytes.finish(i)
                copied += rec
            } catch (e: BadTransfer) {
                log("Could not copy the ${rec.label} recording (${e.message}); will retry")
            }
        }
        return copied
    }

    /** Names starting with "PH" get "20" in place of that prefix for sorting. */
    private fun sortableTime(name: String): String =
        if (name.startsWith("PH")) "20${name.substring(2)}" else name
}
