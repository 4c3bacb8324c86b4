package us.mellalio.pocketbridge

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The session plaintext, sealed on this Device only.
 *
 * AES-256-GCM under an Android Keystore key.
 *
 * Wire format: the first [IV_BYTES] bytes are the IV, the rest the GCM
 * ciphertext-with-tag. Wrong or missing bytes never become plaintext:
 * GCM's tag verifies on the way out.
 */
class KeystoreSealer(
  private val alias: String = "zalsarex-session",
) : Sealer {

  /**
   * An AndroidKeyStore instance must be loaded, with null, before any key is looked up.
   */
  private val store: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  // One key per alias, created once and then found.
  private fun key(): SecretKey {
    (store.getKey(alias, null) as SecretKey?)?.let { return it }

    val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    keyGen.init(
      KeyGenParameterSpec
        .Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(
          KeyProperties.ENCRYPTION_PADDING_NONE,
        ).setKeySize(256)
        .build(),
    )
    return keyGen.generateKey()
  }

  override fun seal(plain: ByteArray): ByteArray {
    // A fresh cipher, initialised per call, lets the Keystore choose a new IV for each seal.
    val cipher = Cipher.getInstance(TRANSFORM)
    // The Keystore picks the IV: prepend what it chose, read it back at
    // open.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    // Output is 12 IV bytes, the ciphertext, then a 16-byte tag: 28 bytes more than the plaintext.
    return cipher.iv + cipher.doFinal(plain)
  }

  override fun open(sealed: ByteArray): ByteArray {
    // Anything no longer than the IV has no ciphertext or tag to check.
    require(
      sealed.size > IV_BYTES,
    ) { "sealed bytes too short" }
    val cipher = Cipher.getInstance(TRANSFORM)
    // The IV is the first 12 bytes, as seal wrote them.
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      GCMParameterSpec(
        TAG_BITS,
        sealed,
        0,
        IV_BYTES,
      ),
    )
    // A tag that fails to verify throws here instead of returning bytes.
    return cipher.doFinal(
      sealed,
      IV_BYTES,
      sealed.size - IV_BYTES,
    )
  }

  private companion object {
    const val IV_BYTES = 12

    const val TAG_BITS = 128
    const val TRANSFORM = "AES/GCM/NoPadding"
  }
}
