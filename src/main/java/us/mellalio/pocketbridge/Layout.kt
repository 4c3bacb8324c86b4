package us.mellalio.pocketbridge

/** An input channel layout: its source, its channel count, and whether
  * its mask indexes channels. */
data class Layout(
  val source: String,
  val channels: Int,
  val indexMask: Boolean,
  /** The channels to capture; all of them unless given. */
  val captured: List<Int> =
    (0 until channels).toList(),
) {
  /** The captured channels as a bit mask: bit n for channel n. */
  val mask: Int
      get() {
          var mask = 0
          // Addition, not or: a repeated channel would carry into the next bit. Channels 0 and 2
          // give 5.
          for (ch in captured) mask += 1 shl ch

          return mask
      }
}
