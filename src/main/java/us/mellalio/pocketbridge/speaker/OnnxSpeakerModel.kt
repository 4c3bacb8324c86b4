package us.mellalio.pocketbridge.speaker

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer

class OnnxSpeakerModel(
    private val context: Context,
    private val asset: String = SpeakerModelConfig.modelAsset,
    private val threads: Int = SpeakerModelConfig.threads,
) : SpeakerModel, AutoCloseable {
    override val id: String = asset.removeSuffix(".onnx")

    private val env = OrtEnvironment.getEnvironment()
    private var opened: OrtSession? = null

    /**
     * Synchronized so concurrent first calls open a single session; loading waits until the first
     * embed.
     */
    @Synchronized
    private fun session(): OrtSession = opened ?: open().also { opened = it }

    private fun open(): OrtSession {
        // ONNX Runtime reads the external data from a sibling file on disk instead of from the asset, so both files must be unpacked
        val model = unpacked(asset)
        unpacked("$asset.data")

        return OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(threads)
            options.setInterOpNumThreads(1)
            // Idle worker threads sleep instead of spinning
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addConfigEntry("session.inter_op.allow_spinning", "0")
            env.createSession(model.absolutePath, options)
        }
    }

    private fun unpacked(name: String): File {
        // A missing file has length 0, so it gets copied; openFd throws if the asset is stored
        // compressed.
        val file = File(context.filesDir, "speaker/$name")
        // A copy of the same size as the asset is taken as up to date
        context.assets.openFd(name).use { fd ->
            if (file.length() == fd.length) return file
        }

        file.parentFile?.mkdirs()
        // Copying beside the target and then renaming keeps a half-written file from sitting under
        // the real name.
        val partial = File(file.path + ".part")
        context.assets.open(name).use { input -> FileOutputStream(partial).use { input.copyTo(it) } }
        // renameTo signals failure by returning false, not by throwing.
        check(partial.renameTo(file)) { "could not put $name in place" }
        return file
    }

    /**
     * Shape is one row of all samples, so 48000 samples give [1, 48000]; the first output's first
     * row is the print.
     */
    override fun embed(wave16k: FloatArray): FloatArray =
        OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(wave16k),
            longArrayOf(1, wave16k.size.toLong()),
        ).use { input ->
            session().run(mapOf("wave" to input)).use { out ->
                Vectors.unit(@Suppress("UNCHECKED_CAST") (out[0].value as Array<FloatArray>)[0])
            }
        }

    override fun close() {
        opened?.close()
    }
}
