/*
 * The phone's own recorder: a foreground service of type microphone that records the microphone
 * into the spool as AAC with ADTS headers, one Spool.Chunk every PhoneConfig.chunkMin minutes.
 * The companion is what the app calls; each call is a command to the service.
 */
package us.mellalio.pocketbridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.nio.ByteOrder
import org.json.JSONObject
import us.mellalio.pocketbridge.recorder.R

class PhoneRecorder : Service() {
    /** The running capture; null while nothing records. */
    private var capture: Capture? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = RecorderHost.current
        val running = capture
        when {
            intent?.action == STOP -> end(host)
            host.consentNeeded(this) -> {
                host.log(this, "Recorder: the consent to record is not given, so nothing records")
                if (running == null) stopSelf()
            }
            // A running recording goes on; a restart closes the capture and opens it afresh,
            // the recording going on in a new chunk.
            running != null -> if (intent?.action == RESTART) {
                host.log(this, "Recorder: reopening the microphone")
                running.finish(ended = false)
                capture = Capture(running.samples, continues = true).also { it.start() }
            }
            else -> begin(host)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (capture != null) end(RecorderHost.current)
        super.onDestroy()
    }

    private fun begin(host: RecorderHost) {
        startForeground(NOTIFICATION, notice(host), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // Chunks that never reached a seal are what an earlier, killed recording left.
        for (chunk in Spool(this).unsealed()) {
            chunk.salvage()?.let { host.log(this, "Recorder: salvaged ${it.fileName} (${it.length})") }
        }
        startedAt = System.currentTimeMillis()
        host.setPhoneRecording(this, true)
        host.recordingChanged(this, true)
        if (host.startTone(this)) Chime.configured().play()
        host.log(this, "Recorder: recording")
        capture = Capture(0L, continues = false).also { it.start() }
    }

    private fun end(host: RecorderHost) {
        capture?.finish(ended = true)
        capture = null
        if (startedAt > 0L) {
            startedAt = 0L
            host.setPhoneRecording(this, false)
            host.recordingChanged(this, false)
            host.log(this, "Recorder: stopped")
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notice(host: RecorderHost): android.app.Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
        val open = host.openIntent(this)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_status_mark)
            .setContentTitle(if (host.statusBarNotice) Notice.kept(host.startTone(this), Chime.muted(this)) else "Recording")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * One opening of the microphone, on its own thread: PCM from AudioRecord through the AAC
     * encoder into chunks. [before] samples of this recording came before it; [continues] tells
     * whether its first chunk continues an earlier one.
     */
    private inner class Capture(private val before: Long, private var continues: Boolean) : Thread("phone-recorder") {
        @Volatile private var running = true
        @Volatile private var ended = false
        private val rate = PhoneConfig.sampleRate
        private val host = RecorderHost.current
        private val c: Context = this@PhoneRecorder

        /** The samples of this recording so far, this capture's included. */
        @Volatile var samples = before
            private set

        /** Where this chunk began, in samples of the recording. */
        private var chunkStart = before
        private var sink: ChunkSink? = null

        fun finish(ended: Boolean) {
            this.ended = ended
            running = false
            join()
        }

        override fun run() {
            val mic = AudioRecord(
                MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 5),
            )
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, PhoneConfig.aacBpsPerChannel)
                },
                null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            codec.start()
            mic.startRecording()
            try {
                record(mic, codec)
            } finally {
                mic.stop()
                mic.release()
                codec.stop()
                codec.release()
            }
        }

        private fun record(mic: AudioRecord, codec: MediaCodec) {
            val pcm = ShortArray(1024)
            val perChunk = Chunks.framesPerChunk(rate, PhoneConfig.chunkMin)
            // The probe is made once a recording, so a microphone that stays silent is not
            // reopened again and again.
            val probe = if (continues) null else ShortArray((PhoneConfig.probeS * rate).toInt())
            var probed = 0
            val info = MediaCodec.BufferInfo()
            open()
            while (running) {
                val n = mic.read(pcm, 0, pcm.size)
                if (n <= 0) continue
                feed(codec, info, pcm, n, samples - before, end = false)
                samples += n
                if (probe != null && probed < probe.size) {
                    val take = minOf(n, probe.size - probed)
                    pcm.copyInto(probe, probed, 0, take)
                    probed += take
                    if (probed == probe.size && Levels.allDead(Levels.dbfs(probe, probe.size, 1), PhoneConfig.deadChannelDbfs)) {
                        host.log(c, "Recorder: the microphone gives only silence; reopening it")
                        host.silenced(c)
                    }
                }
                if (samples - chunkStart >= perChunk) {
                    seal(ended = false)
                    chunkStart = samples
                    continues = true
                    open()
                }
            }
            feed(codec, info, pcm, 0, samples - before, end = true)
            seal(ended)
        }

        /** A new chunk, placed at [chunkStart] of the recording. */
        private fun open() {
            val startMs = Chunks.startMs(startedAt, chunkStart, rate)
            val captured = JSONObject()
                .put("sample_rate", rate)
                .put("channels", 1)
                .put("started", Chunks.iso(startMs))
                .put("continues", continues)
            sink = ChunkSink({ Spool(c).begin(Chunks.recording(startMs, 0), captured) }, held = false)
        }

        private fun seal(ended: Boolean) {
            val sink = sink ?: return
            sink.close()
            val kept = sink.chunk?.seal(samples - chunkStart, ended)
            if (kept != null) {
                host.log(c, "Recorder: kept ${kept.fileName} (${kept.length})")
                host.kept(c)
            }
        }

        /** Hands [n] samples of [pcm] to the encoder, or the end of the stream, and writes what comes out. */
        private fun feed(codec: MediaCodec, info: MediaCodec.BufferInfo, pcm: ShortArray, n: Int, at: Long, end: Boolean) {
            var from = 0
            var tries = 0
            while (from < n || end) {
                val i = codec.dequeueInputBuffer(TIMEOUT_US)
                if (i >= 0) {
                    val buffer = codec.getInputBuffer(i)!!
                    val count = minOf(n - from, buffer.remaining() / 2)
                    buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, from, count)
                    val ptsUs = (at + from) * 1_000_000 / rate
                    codec.queueInputBuffer(i, 0, count * 2, ptsUs, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    from += count
                    if (end) break
                }
                drain(codec, info, wait = false)
                if (++tries > MAX_TRIES) return
            }
            if (end) drain(codec, info, wait = true)
        }

        /** Writes each encoded frame, with its ADTS header; [wait] waits for the end of the stream. */
        private fun drain(codec: MediaCodec, info: MediaCodec.BufferInfo, wait: Boolean) {
            var tries = 0
            while (tries++ < MAX_TRIES) {
                val i = codec.dequeueOutputBuffer(info, if (wait) TIMEOUT_US else 0)
                if (i == MediaCodec.INFO_TRY_AGAIN_LATER && !wait) return
                if (i < 0) continue
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    val frame = Adts.header(info.size, rate, 1).copyOf(Adts.HEADER + info.size)
                    codec.getOutputBuffer(i)!!.apply { position(info.offset) }.get(frame, Adts.HEADER, info.size)
                    sink?.add(frame)
                }
                codec.releaseOutputBuffer(i, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    companion object {
        private const val RECORD = "record"
        private const val RESTART = "restart"
        private const val STOP = "stop"
        private const val CHANNEL = "recording"
        private const val NOTIFICATION = 7
        private const val TIMEOUT_US = 10_000L
        private const val MAX_TRIES = 100

        /** When the running recording began (ms); 0 while none runs. */
        @Volatile
        var startedAt = 0L
            private set

        /** Begin a recording at once. */
        fun recordNow(c: Context) = send(c, RECORD)

        /** Start the recorder; a running one goes on. This host only records when armed. */
        fun start(c: Context) = send(c, RECORD)

        /** Close the running capture and open it afresh: the recording goes on in a new chunk. */
        fun restart(c: Context) = send(c, RESTART)

        /** End the recording: its last chunk is sealed as ended. */
        fun stop(c: Context) {
            c.startService(Intent(c, PhoneRecorder::class.java).setAction(STOP))
        }

        private fun send(c: Context, action: String) {
            c.startForegroundService(Intent(c, PhoneRecorder::class.java).setAction(action))
        }
    }
}
