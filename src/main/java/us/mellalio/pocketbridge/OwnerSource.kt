package us.mellalio.pocketbridge

/** A voice print taken from one stretch of the owner's speech, and the recording it came from. */
class OwnerSource(val recording: Recording, val vector: FloatArray)
