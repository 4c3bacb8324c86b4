package us.mellalio.pocketbridge

import java.io.BufferedOutputStream
import java.io.OutputStream

/**
 * Where a live recording's finished frames go: a Chunk already
 * opened, or — before one can be opened — a queue of the frames
 * held meanwhile.
 *
 * Held frames can be let go of from the front of the queue; how
 * many samples were let go of is handed to [begin] when the Chunk
 * finally opens.
 *
 * Opening the Chunk belongs to [begin].
 */
class ChunkSink(
  private val begin: (dropped: Long) -> Spool.Chunk,
  held: Boolean,
) {
  /** Whether frames are held rather than written. */
  var held = held
    private set

  /** Samples let go of from the front of the held queue,
    * 1024 for each encoded frame. */
  var dropped = 0L
    private set

  /** The open Chunk; null while frames are held, and after
    * [discard]. */
  var chunk: Spool.Chunk? = null
    private set

  private val frames = ArrayDeque<ByteArray>()
  private var heldBytes = 0L

  private var stream: OutputStream? = null

  /** The held frames now waiting, in bytes — the part of a
    * recording that exists in memory only. */
  val bytes: Long get() = heldBytes

  init {
    // An unheld sink opens its Chunk at once, with nothing dropped.
    if (!held) open()
  }

  /**
   * Take a frame: hold it, or write it to the open Chunk.
   *
   * @see holdFrom
   */
  fun add(frame: ByteArray) {
    if (held) {
      frames.addLast(frame)
      heldBytes += frame.size
    } else {
      stream!!.write(frame)
    }
  }

  /**
   * Let go of every held frame that ends by [sample].
   *
   * @see add
   */
  fun holdFrom(sample: Long) {
    // Each encoded frame covers 1024 samples.
    while (held && frames.isNotEmpty() && dropped + Adts.SAMPLES_PER_FRAME <= sample) {
      // With sample 3000 and nothing dropped, two frames go (ending at 1024 and 2048). The third
      // ends at 3072 and stays.
      dropOldest()
    }
  }

  /**
   * Let go of everything held.
   *
   * @see holdFrom
   */
  fun dropAll() {
    while (held && frames.isNotEmpty()) dropOldest()
  }

  private fun dropOldest() {
    // Bytes and dropped samples shrink together, one frame at a time.
    heldBytes -= frames.removeFirst().size
    dropped += Adts.SAMPLES_PER_FRAME
  }

  /**
   * Open the Chunk, write the frames that waited, and carry on
   * writing from here.
   *
   * @return the samples let go of before the Chunk opened
   */
  fun release(): Long {
    // Release happens once; later frames go straight to the stream.
    check(held) { "the chunk is already released" }
    held = false
    open()
    // Held frames go out oldest first, ahead of anything added after.
    while (frames.isNotEmpty()) stream!!.write(frames.removeFirst())
    heldBytes = 0
    return dropped
  }

  private fun open() {
    // begin learns how many leading samples are gone, so the Chunk can be placed after them.
    val spooled = begin(dropped)
    chunk = spooled
    val out = spooled.audio.outputStream()
    // An already buffered stream is not wrapped a second time.
    stream = out as? BufferedOutputStream ?: out.buffered()
  }

  /** Close the Chunk's file. */
  fun close() {
    stream?.close()
    stream = null
  }

  /** Let all of it go: the held frames and the open Chunk's
    * file. */
  fun discard() {
    frames.clear()
    heldBytes = 0
    close()
    // The file is closed before its Chunk is dropped.
    chunk?.drop()
    chunk = null
  }
}
