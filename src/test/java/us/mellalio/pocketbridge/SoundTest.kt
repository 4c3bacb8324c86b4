/*
 * Tests the sound and level helpers. It covers the two-note Chime and when its start tone counts
 * as muted, the wording of the recording notice, per-channel dBFS levels, the checks for dead and
 * live channels, the channel masks of a Layout and the filter that keeps real microphones.
 */
package us.mellalio.pocketbridge

import android.media.AudioManager
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @Test
    fun theChimeIsTwoFadedNotes() {
        // Two notes of 250 ms at 16000 samples per second give 4000 samples each, 8000 in all.
        // Loudness 0.5 puts the peak near 16383, half of full scale.
        val chime = Chime(440.0, 880.0, 250.0, 0.5, 16000)
        val tune = chime.samples()
        assertEquals(8000, tune.size)
        assertEquals(500L, chime.durationMs)
        // Silent at each note's edges, full loudness in between.
        assertEquals(0, tune[0].toInt())
        // Sample 4000 is where the second note starts, so the fade brings both note edges to zero.
        assertEquals(0, tune[4000].toInt())
        assertTrue(abs(tune.maxOf { it.toInt() } - 16383) < 50)
        // The second note crosses zero twice as often.
        fun crossings(from: Int) = (from + 1 until from + 4000).count { (tune[it - 1] < 0) != (tune[it] < 0) }
        // 880 Hz is twice 440 Hz, so within each 4000-sample note the sign changes about twice as
        // often.
        assertEquals(2.0, crossings(4000).toDouble() / crossings(0), 0.05)
        // configured() is compared sample by sample with a chime built from the settings it is
        // expected to use.
        assertEquals(Chime(659.0, 988.0, 260.0, 0.8, 16000).samples().toList(), Chime.configured().samples().toList())
    }

    @Test
    fun theNoticeNamesAMutedStartTone() {
        val c = RuntimeEnvironment.getApplication()
        val audio = c.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // With the normal ringer and a notification volume of 5 the tone is not muted; vibrate
        // mode makes it muted.
        assertFalse(Chime.muted(c))
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertTrue(Chime.muted(c))
        // The notice adds the muted note only when both flags are true; otherwise it is TELL
        // alone.
        assertEquals("Tell the people you're with that you're recording (start tone muted)", Notice.kept(true, true))
        assertEquals(Notice.TELL, Notice.kept(false, true))
        assertEquals(Notice.TELL, Notice.kept(true, false))
        assertTrue(Notice.toneMuted(0, true))
    }

    @Test
    fun levelsLayoutsAndMicrophones() {
        // Two interleaved channels: the first is always 16384 and the second always 0.
        val pcm = ShortArray(8) { if (it % 2 == 0) 16384 else 0 }
        val levels = Levels.dbfs(pcm, 7, 2)
        // Half of full scale is 20·log10(0.5), about -6.02 dBFS; a silent channel reads the -200
        // floor.
        assertEquals(-6.02, levels[0], 0.01)
        assertEquals(-200.0, levels[1], 0.0)
        assertEquals(listOf(-200.0, -200.0), Levels.dbfs(pcm, 1, 2))
        // A level equal to the threshold counts as dead, while -84.9 lies above it and does not.
        assertTrue(Levels.allDead(listOf(-90.0, -85.0), -85.0))
        assertFalse(Levels.allDead(listOf(-90.0, -84.9), -85.0))
        // Reversed, the levels are -200 and -6.02, paired in order with channels 1 and 3, so only
        // channel 3 is live.
        assertEquals(listOf(3), Levels.live(levels.reversed(), listOf(1, 3), -85.0))

        // Mask bits follow channels: 0 and 2 give 0b101 = 5, and three channels with no list given
        // give 0b111 = 7.
        assertEquals(5, Layout("mic", 4, true, listOf(0, 2)).mask)
        assertEquals(7, Layout("mic", 3, false).mask)
        assertEquals(listOf(2), Chosen(Layout("mic", 3, false), listOf(2)).live)

        fun mic(id: String, type: String) = Mic(id, "mainbody", "front", type, null, emptyList(), null, null, null)
        // The telephony device is dropped, while the built-in and USB headset microphones are
        // kept.
        assertEquals(listOf("b", "c"), Mics.real(listOf(mic("a", "telephony"), mic("b", "builtin_mic"), mic("c", "usb_headset"))).map { it.id })
    }
}
