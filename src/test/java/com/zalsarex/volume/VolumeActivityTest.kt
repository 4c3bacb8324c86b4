/*
 * Checks VolumeActivity, the main screen, by building it with Robolectric and finding its views by
 * their exact text. The tests cover consent, the trigger switch and its status line, the
 * microphone request, the start-tone setting, the button that opens another app and the log view.
 * Every test starts from Host.fresh. Dialogs are read from the latest AlertDialog, so each test
 * looks only at the dialog its last click opened. Settings are checked through VolumeSettings, and
 * launched activities and services through Host.nextActivity and the app's shadow.
 */
package com.zalsarex.volume

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import us.mellalio.pocketbridge.RecorderHost

@RunWith(RobolectricTestRunner::class)
class VolumeActivityTest {
    private val app get() = Host.app

    @Before
    fun fresh() = Host.fresh()

    /**
     * setup takes the activity through create, start and resume and makes it visible, so its views
     * exist to be searched.
     */
    private fun open(intent: Intent = Intent(app, VolumeActivity::class.java)) =
        Robolectric.buildActivity(VolumeActivity::class.java, intent).setup().get()

    /**
     * Walks the view tree depth first and collects every TextView; buttons and switches are
     * included because they extend TextView.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches the exact text and returns the first such view, or null when no view shows it.
     */
    private fun VolumeActivity.find(text: String) = texts(window.decorView).firstOrNull { it.text == text }

    private fun VolumeActivity.click(text: String) = find(text)!!.performClick()

    /**
     * The most recent alert dialog, which after a click is the one that click opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun agree() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the button posted, so the saved setting and the
        // redrawn screen can be checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theAppStartMakesVolumeHostTheRecordersHost() {
        // Starting the application sets VolumeHost as RecorderHost.current before any activity
        // opens.
        assertSame(VolumeHost, RecorderHost.current)
    }

    @Test
    fun consentIsReadAndAgreedOnTheMainScreen() {
        val screen = open()
        screen.click("Read and agree")
        assertEquals("How recording works", shadowOf(dialog()).title)
        agree()
        assertTrue(VolumeSettings.consentAccepted(app))
        // After agreeing, the screen replaces the button with a confirmation line.
        assertTrue(screen.find("You agreed to how it works.") != null)
        assertNull(screen.find("Read and agree"))
    }

    @Test
    fun consentCanBeDeclined() {
        val screen = open()
        screen.click("Read and agree")
        val decline = dialog().getButton(DialogInterface.BUTTON_NEGATIVE)
        // The decline button is shown, not hidden. Declining leaves consent off and keeps the
        // button on offer.
        assertEquals(View.VISIBLE, decline.visibility)
        decline.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog().isShowing)
        assertFalse(VolumeSettings.consentAccepted(app))
        assertTrue(screen.find("Read and agree") != null)
    }

    @Test
    fun aTriggerWithoutConsentOpensTheAppOnTheConsentDialog() {
        // TriggerActivity sends this CONSENT extra when consent is missing, and it opens the
        // dialog at once.
        open(Intent(app, VolumeActivity::class.java).putExtra(VolumeActivity.CONSENT, true))
        assertEquals("How recording works", shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.startsWith("Pressing volume up and down together"))
    }

    @Test
    fun theSwitchStoresTheChoiceStartsTheListenerAndSendsToAccessibility() {
        Host.grantMic()
        VolumeSettings.setTriggerOn(app, false)
        val screen = open()
        // Clicking the switch's label turns the trigger on, starts TriggerListener and opens the
        // accessibility settings.
        screen.click("Volume up + down together")
        assertTrue(VolumeSettings.triggerOn(app))
        assertEquals(TriggerListener::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Host.nextActivity()!!.action)

        // Listing the key service among the enabled accessibility services makes the status line
        // ask for a test press.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.zalsarex.volume.dbg/com.zalsarex.volume.VolumeKeyService")
        val working = open()
        assertTrue(working.find("Press both to test") != null)
        // Once a volume press has been seen through the accessibility path, the status line reads
        // Working.
        VolumeSettings.setVolumeSeen(app, VolumeKeys.From.ACCESSIBILITY.label, 1L)
        assertTrue(open().find("Working") != null)
    }

    @Test
    fun theStatusLineAsksForAccessibilityWhileTheKeyServiceIsOff() {
        Host.grantMic()
        // With the microphone allowed and no accessibility service listed, the status line points
        // the user to Accessibility.
        assertTrue(open().find("Turn it on in Accessibility") != null)
    }

    @Test
    fun allowTheMicrophoneAsksForItAndRedraws() {
        val screen = open()
        screen.click("Allow the microphone")
        val asked = shadowOf(screen).lastRequestedPermission
        // A single request asks for both the microphone and notifications.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        Host.grantMic()
        // Only the microphone is granted, and that alone is enough for the screen to drop its
        // button.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertNull(screen.find("Allow the microphone"))
    }

    @Test
    fun turningTheStartToneOffAsksFirst() {
        val screen = open()
        screen.click("Start tone")
        assertEquals("Turn off the start tone?", shadowOf(dialog()).title)
        // The tone stays on while the dialog waits for an answer.
        assertTrue(VolumeSettings.startTone(app))
        agree()
        assertFalse(VolumeSettings.startTone(app))
    }

    @Test
    fun doneGoesBackToOrlaegOrSaysToInstallIt() {
        VolumeSettings.setConsentAccepted(app)
        val screen = open()
        screen.click("Done — back to Orlæg")
        // When no matching launcher activity is installed, a toast tells the user to install that
        // app.
        assertEquals("Install the Orlæg app first", ShadowToast.getTextOfLatestToast())

        // Registering a launcher activity in the shadow package manager makes that app findable,
        // and the same button then opens it.
        val orlaeg = ComponentName("com.zalsarex.dbg", "com.zalsarex.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(orlaeg)
        shadowOf(app.packageManager).addIntentFilterForActivity(orlaeg,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen.click("Done — back to Orlæg")
        assertEquals(orlaeg, Host.nextActivity()!!.component)
    }

    @Test
    fun theLogShowsItsLast15Lines() {
        // Twenty lines are added, but only the last fifteen, 6 through 20, are shown, each after a
        // prefix.
        for (i in 1..20) VolumeLog.add(app, "line $i")
        // The log view is the text view whose text ends with the last line added.
        val log = texts(open().window.decorView).first { it.text.endsWith(" line 20") }.text.lines()
        assertEquals(15, log.size)
        assertTrue(log.first().endsWith(" line 6"))
        assertTrue(log.last().endsWith(" line 20"))
    }
}
