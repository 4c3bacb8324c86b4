package us.mellalio.pocketbridge

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import us.mellalio.pocketbridge.speaker.Vectors

/** The owner print on disk, sealed, and readable only for the model that wrote it. */
class OwnerPrintStore(
    private val file: File,
    private val sealer: Sealer,
    private val model: String,
) {
    val modelId: String get() = model

    /** Seal the owner print, unit-normalized, under this store's model. */
    @Synchronized
    fun set(vector: FloatArray) {
        val body = JSONObject()
            .put("model", model)
            .put("vector", JSONArray(Vectors.unit(vector).map { it.toDouble() }))
        file.parentFile?.mkdirs()
        // Written beside the target and then renamed, so an interrupted write leaves only the
        // .part file behind.
        val staging = File(file.path + ".part")
        staging.writeBytes(sealer.seal(body.toString().toByteArray()))
        if (!staging.renameTo(file)) error("could not put the owner's print in place")
    }

    /** The owner print, or null when there is none - or it came from another model. */
    @Synchronized
    fun get(): FloatArray? {
        if (!file.exists()) return null
        return try {
            val body = JSONObject(String(sealer.open(file.readBytes())))
            // A print from another model reads as absent but stays on disk.
            if (body.getString("model") != model) return null
            val values = body.getJSONArray("vector")
            FloatArray(values.length()) { values.getDouble(it).toFloat() }
        } catch (e: Exception) {
            // The owner print cannot be read back: drop it.
            file.delete()
            // Anything unreadable, including a failed unseal, deletes the file, so later reads
            // return null straight away.
            null
        }
    }

    /** Forget it, along with any partial write. */
    @Synchronized
    fun clear() {
        file.delete()
        File(file.path + ".part").delete()
    }
}
