package com.zalsarex.volume

import android.content.Context
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File

/** The [RecordingsProvider] serving the spooled recordings to the allowed callers. */
class VolumeProvider : RecordingsProvider() {
  /**
   * Recordings are served from the spool folder inside the app's private files.
   */
  override fun spoolDir(context: Context) = File(context.filesDir, "spool")
  /**
   * Both the package list and the value are fixed here and passed to AllowedCallers.parse
   * unchanged.
   */
  override fun getCallers() = AllowedCallers.parse(
    "com.zalsarex,com.zalsarex.dbg",
    "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3",
  )
}
