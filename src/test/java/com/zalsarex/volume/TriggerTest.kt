/*
 * Drives the volume-chord trigger end to end under Robolectric. It covers key presses from the
 * accessibility path and from the media session, the routing in TriggerActivity, and the
 * PhoneRecorder service that writes the microphone into the spool folder. Host prepares the app,
 * delivers queued service intents to a ServiceController and waits for conditions. The recorder
 * controller is kept in a field so the teardown can stop a recording that a test left running.
 * Tone supplies audio whose consumption the tests wait on, and the checks read spool files,
 * vibration lengths, notifications and log lines.
 */
package com.zalsarex.volume

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Vibrator
import android.view.KeyEvent
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import us.mellalio.pocketbridge.Notice
import us.mellalio.pocketbridge.PhoneRecorder

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    /**
     * Read through Host on every use rather than stored, so each test sees the application Host
     * holds at that moment.
     */
    private val app get() = Host.app
    /**
     * Controller of the PhoneRecorder service a test started; the teardown hands the stop to it.
     * It stays null in tests that start no recorder.
     */
    private var recorder: ServiceController<PhoneRecorder>? = null

    @After
    fun stopRecorder() {
        // A nonzero startedAt means a recording is still running, so a test that fails or ends
        // early does not leave it going into the next test; the stop is then delivered through the
        // saved controller.
        if (PhoneRecorder.startedAt > 0L) {
            PhoneRecorder.stop(app)
            Host.deliver(recorder)
        }
    }

    /**
     * Length of the last vibration the shadow vibrator recorded, in milliseconds; a start is
     * expected to give 80 and a stop 600.
     */
    private fun buzzedMs() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    /**
     * Names of every file under the spool folder, sorted, so a finished chunk and its sidecar come
     * out with the .aac before the .json.
     */
    private fun spool() = File(app.filesDir, "spool").walk().filter { it.isFile }.map { it.name }.sorted().toList()

    @Test
    fun chordRecordsTheMicrophoneIntoTheSpoolAndTheNextChordStopsIt() {
        val keys = Host.ready()
        // Two seconds at 16000 per second, which matches the sample_rate of 16000 and the
        // duration_s of 2 checked in the sidecar below.
        val tone = Tone(2 * 16000)
        // true means the key service consumed the chord instead of letting the volume keys
        // through.
        assertTrue(Host.chord(keys))
        Host.trigger()
        assertEquals(80L, buzzedMs())
        // Delivers the start intent that the trigger queued, and keeps the controller for the stop
        // further down.
        recorder = Host.deliver()
        assertTrue(PhoneRecorder.startedAt > 0L)
        val notice = shadowOf(recorder!!.get()).lastForegroundNotification
        assertTrue(notice.extras.getCharSequence("android.title")!!.toString().startsWith(Notice.TELL))
        // Waits until the recorder has read the whole tone, so the chunk holds both seconds before
        // it is stopped.
        Host.await { tone.consumed }
        // While recording, the chunk carries a .part suffix; the stop later seals it under the
        // plain .aac name.
        assertTrue(spool().first().matches(Regex("PH\\d{6}_\\d{6}\\.aac\\.part")))

        // Inside the quiet period a chord is logged and does nothing.
        assertTrue(Host.chord(keys))
        assertTrue(Host.log().endsWith("volume chord (accessibility) -> ignored (quiet after a trigger)"))
        // No service start is queued, so the ignored chord neither stops nor restarts the
        // recording.
        assertNull(shadowOf(app).nextStartedService)

        // Waits out the quiet period so the next chord counts.
        Thread.sleep(3000)
        assertTrue(Host.chord(keys))
        // The second chord queues a stop, and delivering it to the same controller ends the
        // recording.
        Host.deliver(recorder)
        assertEquals(600L, buzzedMs())
        assertEquals(0L, PhoneRecorder.startedAt)
        val files = spool()
        // Sealing leaves exactly two files: the audio and its JSON sidecar.
        assertEquals(2, files.size)
        assertTrue(files[0].endsWith(".aac"))
        val sidecar = JSONObject(File(app.filesDir, "spool").walk().first { it.name.endsWith(".json") }.readText())
        assertEquals(2, sidecar.getInt("duration_s"))
        assertTrue(sidecar.getBoolean("ended"))
        assertEquals(16000, sidecar.getInt("sample_rate"))
        // 0:02 is the two-second length written as minutes and seconds.
        assertTrue(Host.log().contains("Recorder: kept ${files[0]} (0:02)"))
    }

    @Test
    fun singleKeysPassThroughAndKeyUpsFollowTheirPress() {
        val keys = Host.ready()
        // A press returns false when the key service lets it through and true when it consumes it;
        // here only volume down is consumed.
        assertFalse(Host.press(keys, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(Host.press(keys, KeyEvent.KEYCODE_HOME))
        assertTrue(Host.press(keys, KeyEvent.KEYCODE_VOLUME_DOWN))
        val up = KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)
        // onKeyEvent is protected on an accessibility service, so the test reaches it by
        // reflection with a bare key-up.
        val keyUp = { ReflectionHelpers.callInstanceMethod<Boolean>(keys, "onKeyEvent", ReflectionHelpers.ClassParameter.from(KeyEvent::class.java, up)) }
        // The key-up that follows the consumed volume-down press is consumed as well; a second
        // key-up, with no press before it, passes through.
        assertTrue(keyUp())
        assertFalse(keyUp())
    }

    @Test
    fun theMediaSessionTurnsVolumeDirectionsIntoPressesAndOffersTheStart() {
        Host.fresh()
        Host.grantMic()
        VolumeSettings.setTriggerOn(app, true)
        TriggerListener.sync(app)
        // Starts the service from the intent that sync queued, so the listener is built the way
        // the app itself starts it.
        val listener = Robolectric.buildService(TriggerListener::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The session and its volume provider are private fields, read by reflection so the test
        // can call onAdjustVolume the way the system does for volume key directions.
        val session = ReflectionHelpers.getField<MediaSession>(listener, "session")
        val volume = ReflectionHelpers.getField<android.media.VolumeProvider>(session, "mVolumeProvider")
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Music volume starts at 5, so a press that is passed on shows up as a step to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)

        // A key that is no chord goes back to the music stream.
        volume.onAdjustVolume(1)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The pause keeps this lone press apart from the two presses that follow.
        Thread.sleep(300)

        // Without the key service, the chord is offered as a notification that opens TriggerActivity.
        volume.onAdjustVolume(-1)
        volume.onAdjustVolume(1)
        // The offer is looked up by its notification id, and its content intent must target
        // TriggerActivity.
        val offer = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TriggerListener.START_NOTIFICATION)
        assertEquals("Start recording with this phone", offer.extras.getCharSequence("android.title")!!.toString())
        assertEquals(TriggerActivity::class.java.name, shadowOf(offer.contentIntent).savedIntent.component!!.className)
        assertTrue(Host.log().endsWith("volume chord (media session) -> START"))

        VolumeSettings.setTriggerOn(app, false)
        TriggerListener.sync(app)
        // Turning the setting off and syncing again stops the listener service.
        assertEquals(TriggerListener::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Each name passed becomes a true boolean extra on the intent; the activity does its work
     * during create.
     */
    private fun route(vararg extras: String) {
        val intent = Intent(app, TriggerActivity::class.java)
        for (e in extras) intent.putExtra(e, true)
        Robolectric.buildActivity(TriggerActivity::class.java, intent).create()
    }

    @Test
    fun triggerActivityRoutesEachTrigger() {
        Host.fresh()
        // Without the microphone permission nothing starts, and only a log line explains why.
        route()
        assertTrue(Host.log().endsWith("the microphone permission is not granted; open this app and allow it once"))
        assertNull(shadowOf(app).nextStartedService)

        Host.grantMic()
        route()
        // With the permission but no consent, the activity opens VolumeActivity with the CONSENT
        // flag instead of recording.
        val consent = Host.nextActivity()!!
        assertEquals(VolumeActivity::class.java.name, consent.component!!.className)
        assertTrue(consent.getBooleanExtra(VolumeActivity.CONSENT, false))

        VolumeSettings.setConsentAccepted(app)
        // ARM starts the record action without a vibration; adding FRESH asks for restart instead.
        route(TriggerActivity.ARM)
        assertEquals("record", shadowOf(app).nextStartedService.action)
        route(TriggerActivity.ARM, TriggerActivity.FRESH)
        assertEquals("restart", shadowOf(app).nextStartedService.action)
        assertEquals(0L, buzzedMs())
        // A plain route also records, and it is the only one of the three that vibrates, for 80
        // ms.
        route()
        assertEquals("record", shadowOf(app).nextStartedService.action)
        assertEquals(80L, buzzedMs())
    }

    @Test
    fun aSilencedMicrophoneRestartsTheRecorderInANewChunk() {
        Host.ready()
        // A zero-amplitude tone gives the microphone nothing but silence.
        val silence = Tone(12000, amplitude = 0.0)
        Host.trigger(Intent(app, TriggerActivity::class.java))
        recorder = Host.deliver()
        // The recorder reopens through an activity it launches. The loop feeds each launched
        // intent back in as a trigger until the silence is used up and a launch has happened.
        Host.await { silence.consumed && Host.nextActivity().also { if (it != null) Host.trigger(it) } != null }
        Host.deliver(recorder)
        assertTrue(Host.log().contains("Recorder: the microphone gives only silence; reopening it"))
        // After the reopening, a recording is still running in a new chunk.
        assertTrue(PhoneRecorder.startedAt > 0L)
        PhoneRecorder.stop(app)
        Host.deliver(recorder)
        // The first opening, under a second and continuing nothing, is dropped.
        assertEquals(0, spool().size)
    }

    @Test
    fun withoutConsentNothingRecords() {
        Host.fresh()
        Host.grantMic()
        // recordNow is called directly, without a chord, so the recorder's own consent check is
        // the one that acts.
        PhoneRecorder.recordNow(app)
        Host.deliver()
        assertEquals(0L, PhoneRecorder.startedAt)
        assertTrue(Host.log().endsWith("Recorder: the consent to record is not given, so nothing records"))
    }
}
