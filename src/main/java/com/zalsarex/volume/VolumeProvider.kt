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
   * Both the package list and the certificate digests come from this build's BuildConfig and are
   * passed to AllowedCallers.parse unchanged.
   */
  override fun getCallers() = AllowedCallers.parse(
    BuildConfig.PLUGIN_CALLERS,
    BuildConfig.PLUGIN_CALLER_CERTS,
  )
}
