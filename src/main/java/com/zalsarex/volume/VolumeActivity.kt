/*
 * Builds one scrolling settings screen whose contents are thrown away and rebuilt by show()
 * whenever state may have changed: on resume, after the permission result, after either consent
 * button, and after the trigger switch changes. onCreate creates the vertical container once.
 * onResume first opens the consent dialog if the launching intent asked for it, then calls
 * TriggerListener.sync and redraws. onNewIntent stores the newer intent so that the next onResume
 * reads its extra. Every redraw reads VolumeSettings, VolumeConsent, the accessibility setting and
 * permission state afresh, so the screen holds no copy of them between draws.
 */
package com.zalsarex.volume

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.zalsarex.plugin.Plugin
import com.zalsarex.plugin.backToZalsarex

/**
 * The app Orlæg opens to: turn volume recording on, grant what it needs, and
 * show whether the key press is arriving.
 */
class VolumeActivity : ComponentActivity() {

    /**
     * Intent extra key; a true value opens the consent dialog on the next onResume.
     */
    companion object {
        const val CONSENT = "consent"
    }

    /**
     * Filled by show(), but only assigned in onCreate, so show() must not run before onCreate or
     * the lateinit read throws.
     */
    private lateinit var body: LinearLayout

    /**
     * Registered as a field initializer because a launcher has to be registered before the
     * activity starts; the grant results are ignored and the screen is simply redrawn from current
     * state.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        setContentView(ScrollView(this).apply { addView(body) })
    }

    override fun onResume() {
        super.onResume()
        if (intent.getBooleanExtra(CONSENT, false)) {
            // Removing the extra stops later resumes, such as coming back from Accessibility
            // settings, from opening the dialog again.
            intent.removeExtra(CONSENT)
            askConsent(then = {})
        }
        // Keep the listener in step with the saved toggle.
        TriggerListener.sync(this)
        show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, onResume would keep reading the first intent and miss a CONSENT extra
        // sent to an already running activity.
        setIntent(intent)
    }

    /**
     * Converts dp to pixels by truncating, e.g. at density 2.625, dp(20) gives 52.5, which becomes
     * 52.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun text(size: Float, muted: Boolean = false) = TextView(this).apply {
        textSize = size
        setPadding(0, dp(8), 0, dp(4))
        if (muted) alpha = 0.7f
    }

    private fun held(p: String) =
        checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /**
     * POST_NOTIFICATIONS is only requested on API 33 and up; below that the null entry is dropped
     * and the list holds RECORD_AUDIO alone.
     */
    private fun neededPermissions() = listOfNotNull(
        Manifest.permission.RECORD_AUDIO,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
    )

    /**
     * The plain-language agreement, shown before anything records.
     */
    private fun askConsent(declined: () -> Unit = {}, then: () -> Unit) {
        if (!VolumeConsent.needed(this)) {
            // Consent already given: then runs at once, with no dialog and no redraw.
            then(); return
        }
        // Not cancelable, so only the two buttons close it, and both redraw so the consent section
        // changes or stays as it should.
        AlertDialog.Builder(this)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_body)
            .setCancelable(false)
            .setPositiveButton("I agree") { _, _ ->
                VolumeSettings.setConsentAccepted(this)
                then()
                show()
            }
            .setNegativeButton("Not now") { _, _ ->
                declined()
                show()
            }
            .show()
    }

    private fun accessibilityOn(): Boolean {
        val enabled = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        )
        // The setting can be null when no service is enabled; VolumeKey.accessibilityEnabled
        // treats that as an empty list.
        return VolumeKey.accessibilityEnabled(
            enabled, packageName, VolumeKeyService::class.java.name)
    }

    private fun show() {
        body.removeAllViews()
        body.addView(text(22f).apply { setText("Orlæg volume") })
        body.addView(text(14f).apply {
            setText("One thing, and only this: the volume up + down press that starts and stops a recording. What it records goes to the Orlæg app, which takes it to your Google Drive once you approve this app there (Settings, External recorders).")
        })

        // Consent can be given from here as well as the first-launch flow.
        if (VolumeConsent.needed(this)) {
            body.addView(text(14f).apply {
                setText("Nothing records until you have read and agreed to how it works.")
            })
            body.addView(Button(this).apply {
                text = "Read and agree"
                setOnClickListener { askConsent(then = {}) }
            })
        } else {
            body.addView(text(12f, muted = true).apply { setText("You agreed to how it works.") })
        }

        body.addView(text(18f).apply { setText("Start and stop with volume up + down") })
        body.addView(Switch(this).apply {
            text = "Volume up + down together"
            // Shows on only when the saved toggle is on and the service is enabled, so a saved on
            // with the service off displays as off.
            isChecked = VolumeSettings.triggerOn(this@VolumeActivity) && accessibilityOn()
            // The listener is attached after isChecked is set, so drawing the switch does not save
            // or sync anything.
            setOnCheckedChangeListener { _, on ->
                VolumeSettings.setTriggerOn(this@VolumeActivity, on)
                TriggerListener.sync(this@VolumeActivity)
                // When turning on without the service, the screen is not redrawn here; onResume
                // redraws it on return from settings.
                if (on && !accessibilityOn()) {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                } else show()
            }
        })
        // Any recorded press shows the key reached this app.
        val seen = VolumeSettings.volumeSeen(this, VolumeKeys.From.ACCESSIBILITY.label) > 0L ||
            VolumeSettings.volumeSeen(this, VolumeKeys.From.SESSION.label) > 0L
        // The status line appears only while the saved toggle is on, even if the switch shows off.
        if (VolumeSettings.triggerOn(this)) {
            body.addView(text(12f, muted = true).apply {
                text = when {
                    !accessibilityOn() -> "Turn it on in Accessibility"
                    else -> VolumeKey.status(seen).text
                }
            })
        }

        // Shown only while the microphone is missing, so the request it launches always holds at
        // least RECORD_AUDIO.
        if (!held(Manifest.permission.RECORD_AUDIO)) body.addView(permissionButton("Allow the microphone"))

        body.addView(Switch(this).apply {
            text = "Start tone"
            isChecked = VolumeSettings.startTone(this@VolumeActivity)
            // Choosing Keep it on redraws, so the switch goes back to the saved on value; choosing
            // Turn it off saves false and leaves the already unchecked switch as it is.
            setOnCheckedChangeListener { _, on ->
                // Turning it off asks first.
                if (on) VolumeSettings.setStartTone(this@VolumeActivity, true)
                else AlertDialog.Builder(this@VolumeActivity)
                    .setTitle(R.string.start_tone_off_title)
                    .setMessage(R.string.start_tone_off_body)
                    .setCancelable(false)
                    .setPositiveButton("Turn it off") { _, _ -> VolumeSettings.setStartTone(this@VolumeActivity, false) }
                    .setNegativeButton("Keep it on") { _, _ -> show() }
                    .show()
            }
        })

        // The return button appears only once consent is recorded.
        if (!VolumeConsent.needed(this)) {
            body.addView(text(12f, muted = true).apply {
                text = "Finished here? Orlæg asks you to approve this app before it reads anything."
            })
            body.addView(Button(this).apply {
                text = "Done — back to Orlæg"
                setOnClickListener { backToApp() }
            })
        }

        body.addView(text(12f, muted = true).apply {
            // At most the 15 newest log lines, fewer if the log is shorter.
            text = VolumeLog.lines(this@VolumeActivity).takeLast(15).joinToString("\n")
            setTextIsSelectable(true)
            gravity = Gravity.START
        })
        body.visibility = View.VISIBLE
    }

    /**
     * Return to Orlæg. Explains itself if Orlæg is not installed rather than
     * doing nothing.
     */
    private fun backToApp() {
        // A false result from backToZalsarex is treated as Orlæg being absent.
        if (!Plugin.backToZalsarex(this)) {
            Toast.makeText(this, "Install the Orlæg app first", Toast.LENGTH_LONG).show()
        }
    }

    private fun permissionButton(label: String) = Button(this).apply {
        text = label
        // Asks only for permissions not yet held.
        setOnClickListener { permissions.launch(neededPermissions().filterNot(::held).toTypedArray()) }
    }
}
