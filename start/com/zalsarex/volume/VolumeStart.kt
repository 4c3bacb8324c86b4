/*
 * The start: does the host's part under Robolectric. It creates the app from its manifest,
 * launches VolumeActivity, prints what the screen shows and writes a screenshot of the window
 * to target/volume-start.png. Run it with the README's start command.
 */
package com.zalsarex.volume

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidkeystore.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VolumeStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(VolumeActivity::class.java).setup().get()
        println("== ${activity.title}")
        show(activity.window.decorView)
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/volume-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is Switch -> println("[switch ${if (v.isChecked) "on" else "off"}] ${v.text}")
            is Button -> println("[button] ${v.text}")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
