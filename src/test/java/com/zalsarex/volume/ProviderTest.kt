/*
 * Exercises RecordingsProvider under Robolectric. spool() seeds the spool with one sealed chunk
 * and one pulled file, and caller() installs a package with given certificate bytes and makes its
 * uid the Binder caller. The first test reaches the provider through ReaderProvider, whose allowed
 * digest the test can produce. It lists, reads and deletes. The second test checks that
 * VolumeProvider refuses the listed package when its certificate differs, and refuses an unlisted
 * package, and that the refusals change nothing. caller() must precede each resolver call, since
 * the uid is checked on every request.
 */
package com.zalsarex.volume

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Spool

/**
 * Orlæg's own signing certificate cannot be made here, so the serving path is tried through a
 * provider that allows a reader of the test's; VolumeProvider itself is tried for its refusals.
 */
class ReaderProvider : RecordingsProvider() {
    override fun spoolDir(context: Context) = File(context.filesDir, "spool")
    /**
     * Both listed package names share the single digest of READER, so either passes only when
     * signed with READER's bytes.
     */
    override fun getCallers() = AllowedCallers.parse("org.example.reader, com.zalsarex.dbg", ProviderTest.sha256(ProviderTest.READER))
}

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    private val app get() = Host.app
    private val resolver get() = app.contentResolver

    /** Installs [pkg], signed by [cert], as the app running under [uid], and makes it the caller. */
    private fun caller(uid: Int, pkg: String, cert: ByteArray) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // These raw bytes are what AllowedCallers hashes and compares with the listed digests.
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        })
        // allows() reads both of these: the packages under the uid, and the calling uid from
        // Binder.
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
        ShadowBinder.setCallingUid(uid)
    }

    private fun spool(): Spool {
        val spool = Spool(File(app.filesDir, "spool"))
        // One as the recorder leaves it, one put there by a pull.
        val chunk = spool.begin(Recording("2026-12-16", "PH261216_101500", 0, "aac"),
            JSONObject().put("sample_rate", 16000).put("continues", false))
        chunk.audio.writeBytes(ByteArray(100) { 1 })
        // 48000 samples at the sample_rate of 16000 set above are 3 seconds. That is the "3" the
        // listing expects, though the Recording was begun with 0.
        chunk.seal(48000, ended = true)
        // A recording with no capture JSON, so its row keeps the Recording's duration of 0 and a
        // null capture.
        spool.put(Recording("2026-12-15", "20261215_090000", 0, "mp3"), ByteArray(10) { 2 })
        return spool
    }

    /**
     * Every column is read as a string, so numbers arrive as "0" or "10" and a null capture stays
     * null.
     */
    private fun rows(uri: Uri): List<List<String?>> = resolver.query(uri, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    @Test
    fun anAllowedCallerListsReadsAndRemovesTheSpoolsRecordings() {
        spool()
        Robolectric.setupContentProvider(ReaderProvider::class.java, "reader")
        caller(10123, "org.example.reader", READER)
        val all = rows(Uri.parse("content://reader/recordings"))
        // The 12-15 recording is expected first, so this relies on the order in which Spool.all()
        // returns them.
        assertEquals(listOf("2026-12-15", "20261215_090000", "20261215_090000.mp3", "0", "10", null), all[0])
        assertEquals(listOf("2026-12-16", "PH261216_101500", "PH261216_101500.aac", "3", "100"), all[1].take(5))
        // The capture column carries the sealed JSON, with "ended" from seal(ended = true).
        assertEquals(true, JSONObject(all[1][5]!!).getBoolean("ended"))

        val one = Uri.parse("content://reader/recordings/2026-12-16/PH261216_101500.aac")
        assertArrayEquals(ByteArray(100) { 1 }, resolver.openInputStream(one)!!.use { it.readBytes() })
        assertEquals(1, resolver.delete(one, null, null))
        // After the delete only the pulled mp3 is left.
        assertEquals(listOf("20261215_090000.mp3"), rows(Uri.parse("content://reader/recordings")).map { it[2] })
    }

    @Test
    fun volumeProviderRefusesEveryOtherCaller() {
        spool()
        Robolectric.setupContentProvider(VolumeProvider::class.java, "com.zalsarex.volume.dbg.recordings")
        val uri = Uri.parse("content://com.zalsarex.volume.dbg.recordings/recordings")
        val item = Uri.withAppendedPath(uri, "2026-12-16/PH261216_101500.aac")
        // Orlæg's package, signed by another certificate.
        caller(10124, "com.zalsarex.dbg", READER)
        // Each call is refused before any file is read or removed.
        assertThrows(SecurityException::class.java) { rows(uri) }
        assertThrows(SecurityException::class.java) { resolver.openInputStream(item) }
        assertThrows(SecurityException::class.java) { resolver.delete(item, null, null) }
        // An unknown package.
        caller(10125, "org.example.other", READER)
        assertThrows(SecurityException::class.java) { rows(uri) }
        // Both recordings are still there, so the refused delete removed nothing.
        assertEquals(2, Spool(File(app.filesDir, "spool")).all().size)
    }

    companion object {
        /**
         * Arbitrary bytes, not a real certificate. AllowedCallers only hashes whatever bytes the
         * signature holds.
         */
        val READER = "reader's certificate".toByteArray()

        /**
         * The same lowercase two-digits-per-byte hex as AllowedCallers.sha256, so the parsed
         * digest matches.
         */
        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
