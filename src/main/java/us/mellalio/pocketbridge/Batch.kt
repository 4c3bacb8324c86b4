package us.mellalio.pocketbridge

/** The recorder's audio bytes a second, for estimating a recording's size from its duration. */
val BYTES_PER_SECOND: Long = PhoneConfig.aacBpsPerChannel / 8L

/** How far a batch of transfers has come: [doneBytes] of [totalBytes], now on [recording]. */
data class Progress(val recording: Recording, val doneBytes: Long, val totalBytes: Long)

/**
 * Reports the progress of a batch of transfers, as one whole. [sizes] are the items' expected
 * sizes; an item found larger than expected grows the total.
 */
class Batch(private val sizes: MutableList<Long>, private val progress: (Progress) -> Unit) {
    private val done = LongArray(sizes.size)
    private val items = arrayOfNulls<Recording>(sizes.size)

    /** The progress callback for item [i], which hears the bytes of [rec] transferred so far. */
    fun item(i: Int, rec: Recording): (Long) -> Unit {
        items[i] = rec
        return { bytes ->
            done[i] = bytes
            sizes[i] = maxOf(sizes[i], bytes)
            report(rec)
        }
    }

    /** Item [i] is complete. */
    fun finish(i: Int) {
        done[i] = sizes[i]
        report(items[i] ?: return)
    }

    private fun report(rec: Recording) = progress(Progress(rec, done.sum(), sizes.sum()))
}
