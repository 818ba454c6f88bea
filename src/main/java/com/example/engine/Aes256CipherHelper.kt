package com.example.engine

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a key of SHA-256(password). The output is the random 12-byte IV followed by the
 * ciphertext and its 16-byte tag, so only the same password decrypts it.
 */
object Aes256CipherHelper {
    const val IV_BYTES = 12
    const val TAG_BITS = 128

    fun encryptBytes(data: ByteArray, password: String): ByteArray {
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), "AES")
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return iv + cipher.doFinal(data)
    }
}
