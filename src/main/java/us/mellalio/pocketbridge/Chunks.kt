package us.mellalio.pocketbridge

import java.util.Date

/**
 * Chunk arithmetic: how many frames a Chunk holds, when it starts, how
 * long it runs, and the span around it that calendar Events may touch.
 */
object Chunks {

  /**
   * Long arithmetic: 48000 Hz × 60 × 30 min is 86,400,000, and longer spans overflow Int.
   */
  fun framesPerChunk(sampleRate: Int, chunkMin: Int): Long = sampleRate.toLong() * 60 * chunkMin

  /**
   * Multiplying first keeps milliseconds: 24000 frames at 16000 Hz add 1500 ms.
   */
  fun startMs(sessionStartMs: Long, framesBefore: Long, sampleRate: Int): Long = sessionStartMs + 1000 * framesBefore / sampleRate

  /**
   * The span around a Chunk, widened by the calendar slack on either
   * side, that Events may overlap.
   */
  fun eventsSpan(
    startMs: Long,
    lengthMs: Long = chunkMs,
    slackMin: Double = PhoneConfig.calendarSlackMin,
  ): Pair<Long, Long> {
    // 1.5 min of slack is 90,000 ms on each side.
    val slack = (slackMin * 60_000).toLong()
    return startMs - slack to startMs + lengthMs + slack
  }

  /** A Chunk's configured length. */
  val chunkMs: Long get() = PhoneConfig.chunkMin * 60_000L

  fun recording(startMs: Long, durationS: Int): Recording = Recording.startingAt(startMs, durationS, "aac")

  fun iso(startMs: Long): String = utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(startMs))
}
