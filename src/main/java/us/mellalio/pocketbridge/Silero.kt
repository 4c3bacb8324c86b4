package us.mellalio.pocketbridge

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import java.nio.LongBuffer

/** Speech or not, one frame at a time, with the Silero VAD model. The model
 * state and the last 64 samples of input are carried between frames.
 *
 * Not thread-safe. */
class Silero(context: Context, private val threshold: Double = PhoneConfig.vadThreshold) :
    FrameSpeech, AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    /**
     * 256 zeros at start and after reset; replaced only after a successful run.
     */
    private var state = FloatArray(2 * 1 * 128) // 2×1×128 carried across frames
    private var tail = FloatArray(CONTEXT)

    init {
        session = OrtSession.SessionOptions().use { options ->
            // One thread each way, and no busy-wait spinning.
            options.setIntraOpNumThreads(1)
            options.setInterOpNumThreads(1)
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            options.addConfigEntry("session.inter_op.allow_spinning", "0")
            val bytes = context.assets.open("silero_vad.onnx").use { it.readBytes() }
            env.createSession(bytes, options)
        }
    }

    /** True if the model's speech probability for this frame reaches the threshold. */
    override fun isSpeech(frame: FloatArray): Boolean {
        // The model sees the last 64 samples ahead of the frame: a 512-sample frame gives 576
        // inputs.
        val input = tail + frame
        val inputs = mapOf(
            "input" to OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, input.size.toLong())),
            "state" to OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)),
            "sr" to OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(PhoneConfig.sampleRate.toLong())), longArrayOf()),
        )
        // The tensors are closed in finally even when run throws; state and tail then keep their
        // earlier values.
        try {
            session.run(inputs).use { out ->
                @Suppress("UNCHECKED_CAST")
                val score = (out[0].value as Array<FloatArray>)[0][0]
                @Suppress("UNCHECKED_CAST")
                val next = out[1].value as Array<Array<FloatArray>>
                // Flatten the 2×1×128 state for the next frame.
                val flat = FloatArray(2 * 128)
                // i / 128 picks the outer index and i % 128 the position: i = 130 reads
                // next[1][0][2].
                for (i in 0 until 256) flat[i] = next[i / 128][0][i % 128]
                state = flat
                // Input always holds at least 64 samples, so with an empty frame the tail stays as
                // it was.
                tail = input.copyOfRange(input.size - CONTEXT, input.size)
                // A score equal to the threshold counts as speech.
                return score >= threshold
            }
        } finally {
            inputs.values.forEach { it.close() }
        }
    }

    /**
     * Call between unrelated audio so earlier state does not carry into the next stream.
     */
    fun reset() { state = FloatArray(2 * 128); tail = FloatArray(CONTEXT) }

    /**
     * Only the session is closed; the shared environment is left open.
     */
    override fun close() = session.close()

    private companion object {
        const val CONTEXT = 64 // samples of the previous input kept ahead of each frame
    }
}
