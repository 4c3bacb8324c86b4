package com.zalsarex.volume

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioTrack
import android.view.KeyEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import us.mellalio.pocketbridge.PhoneRecorder

/** The phone's part in the app's tests: the user's steps and what Android does in answer. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A new process: no chord state and no key service yet. */
    fun fresh() {
        val keys = TriggerHub.keys
        for (held in listOf("seenByAccessibility", "handed", "swallow")) ReflectionHelpers.getField<HashMap<*, *>>(keys, held).clear()
        ReflectionHelpers.getField<HashMap<*, *>>(ReflectionHelpers.getField<Chord>(keys, "chord"), "last").clear()
        val decision = ReflectionHelpers.getStaticField<Lazy<QuietDecision>>(TriggerHub::class.java, "decision\$delegate")
        ReflectionHelpers.setField(decision.value, "lastTrigger", null)
        VolumeKeyService.current = null
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Consent given, microphone allowed, key service connected. */
    fun ready(): VolumeKeyService {
        fresh()
        VolumeSettings.setConsentAccepted(app)
        grantMic()
        return keyService()
    }

    fun keyService(): VolumeKeyService = Robolectric.setupService(VolumeKeyService::class.java).also {
        ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected")
    }

    /** Presses [code] on the key service; true when the service swallowed it. */
    fun press(service: VolumeKeyService, code: Int): Boolean {
        val now = System.currentTimeMillis()
        return ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
            ReflectionHelpers.ClassParameter.from(KeyEvent::class.java, KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0)))
    }

    /** Volume down, then at once volume up. */
    fun chord(service: VolumeKeyService): Boolean {
        press(service, KeyEvent.KEYCODE_VOLUME_DOWN)
        return press(service, KeyEvent.KEYCODE_VOLUME_UP)
    }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Runs the TriggerActivity that was started last. */
    fun trigger(intent: Intent = nextActivity()!!) {
        check(intent.component!!.className == TriggerActivity::class.java.name)
        Robolectric.buildActivity(TriggerActivity::class.java, intent).create()
    }

    /** Hands the recorder the command that was sent to it last, as Android would. */
    fun deliver(recorder: ServiceController<PhoneRecorder>? = null): ServiceController<PhoneRecorder> {
        val intent = shadowOf(app).nextStartedService!!
        val controller = recorder ?: Robolectric.buildService(PhoneRecorder::class.java, intent).create()
        return controller.withIntent(intent).startCommand(0, 1)
    }

    fun log() = VolumeLog.lines(app).joinToString("\n")

    /** Waits, up to five seconds, for [done]. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out")
    }
}

/** The microphone: [samples] of a 440 Hz tone of [amplitude], then nothing more. */
class Tone(samples: Int, private val amplitude: Double = 8000.0) : ShadowAudioRecord.AudioRecordSource {
    private val left = AtomicInteger(samples)
    private var at = 0

    init {
        ShadowAudioRecord.setSource(this)
    }

    val consumed get() = left.get() == 0

    override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        val n = minOf(size, left.get())
        if (n == 0) Thread.sleep(5)
        for (i in 0 until n) audio[offset + i] = (amplitude * sin(2 * Math.PI * 440 * at++ / 16000)).toInt().toShort()
        left.addAndGet(-n)
        return n
    }
}

/** A speaker that takes 16-bit samples, as a phone's does (Robolectric's shadow takes bytes only). */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audio: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean) = size
}
