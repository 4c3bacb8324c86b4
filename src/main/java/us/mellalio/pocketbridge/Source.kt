package us.mellalio.pocketbridge

/** A recorder that [Pull] copies from, handed in by the library's caller. */
interface Source {
    /** Every recording the recorder holds. */
    suspend fun recordings(): List<Recording>

    /** The recording's audio; [progress] hears the bytes read so far. Throws [BadTransfer] when it fails. */
    suspend fun fetch(rec: Recording, progress: (Long) -> Unit): ByteArray

    /** What the recorder captured with the recording (its capture JSON), or null. */
    suspend fun capture(rec: Recording): String?
}
