package com.zalsarex.plugin

import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * The apps that may read a plugin: a caller is allowed only when one of its packages is listed
 * and that package is signed with a listed certificate.
 */
class AllowedCallers(private val packages: Set<String>, private val certs: Set<String>) {

    /** Whether the app running as [uid] may call. */
    fun allows(pm: PackageManager, uid: Int): Boolean =
        pm.getPackagesForUid(uid).orEmpty().any { it in packages && signedByListed(pm, it) }

    private fun signedByListed(pm: PackageManager, pkg: String): Boolean {
        val signing = try {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return false
        val signers = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        return signers.orEmpty().any { sha256(it.toByteArray()) in certs }
    }

    private fun sha256(cert: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }

    companion object {
        /** [packages] and [certs] are comma-separated: package names, and SHA-256 digests of signing certificates in hex. */
        fun parse(packages: String, certs: String) = AllowedCallers(list(packages), list(certs).map { it.lowercase() }.toSet())

        private fun list(s: String) = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }
}
