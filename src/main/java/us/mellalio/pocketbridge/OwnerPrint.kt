package us.mellalio.pocketbridge

import android.content.Context
import java.io.File
import us.mellalio.pocketbridge.speaker.SpeakerModelConfig
import us.mellalio.pocketbridge.speaker.Vectors

/**
 * The owner print: Keystore-sealed and kept in the no-backup files.
 * `minRecordings` is a floor on distinct recordings.
 */
object OwnerPrint {
    /**
     * Volatile so the unlocked read sees a fully built store.
     */
    @Volatile
    private var store: OwnerPrintStore? = null

    fun store(c: Context): OwnerPrintStore =
        store ?: synchronized(this) {
            // Rechecked under the lock so only one store is built.
            store ?: OwnerPrintStore(
                file = File(c.applicationContext.noBackupFilesDir, "owner_print.bin"),
                sealer = KeystoreSealer("zalsarex-owner"),
                model = SpeakerModelConfig.modelId,
            ).also { store = it }
        }

    /** The owner print from captured recordings, or null below the floor. */
    fun make(
        sources: List<OwnerSource>,
        minRecordings: Int = PhoneConfig.ownerPrintMinRecordings,
    ): FloatArray? =
        if (sources.map { it.recording }.distinct().size < minRecordings) {
            null
        } else {
            // Unit vectors first, so each source weighs equally.
            Vectors.centroid(sources.map { Vectors.unit(it.vector) })
        }
}
