package us.mellalio.pocketbridge

/**
 * A look at each judged frame and its verdict.
 *
 * Taps hear only: they change nothing.
 */
interface FrameTap {

  /** A frame as judged, with whether it was voiced. */
  fun frame(samples: FloatArray, voiced: Boolean)
}
