package com.zalsarex.volume

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The last lines of what the volume-key detector saw, kept in preferences so
 * the trigger can be diagnosed when it does nothing.
 */
object VolumeLog {
  private const val KEEP_LINES = 100

  /**
   * Shares the "volume" file with VolumeSettings, so the "log" key must not be used there.
   */
  private fun prefs(c: Context) = c.getSharedPreferences("volume", Context.MODE_PRIVATE)

  fun add(c: Context, line: String) {
    // Locale.ROOT keeps the stamp format the same whatever the device locale.
    val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date())
    // The read-modify-write is locked so two concurrent adds cannot drop a line.
    synchronized(this) {
      // Blank lines are dropped, so an empty store yields no entries; takeLast keeps the newest
      // 100.
      val kept = (prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() } + "$stamp $line")
        .takeLast(KEEP_LINES)
      prefs(c).edit().putString("log", kept.joinToString("\n")).apply()
    }
    Log.i(BuildConfig.APPLICATION_ID, line)
  }

  fun lines(c: Context): List<String> =
    prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() }
}
