/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as Base64 text, and offers a seeded character shuffle. encrypt and decrypt are inverses under
 * the same key: encrypt turns UTF-8 bytes into Base64 without line breaks, and decrypt undoes both
 * steps. shuffleString gives the same order for the same input and seed.
 */
package com.ld.sdk.net.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    val instance get() = this

    // Deterministic Fisher-Yates shuffle driven by a 64-bit LCG seeded with [seed].
    fun shuffleString(value: String?, seed: Long): String? {
        // Null and empty input come back unchanged, so the result is null only when the input was
        // null.
        if (value.isNullOrEmpty()) {
            return value
        }

        val chars = value.toCharArray()
        var state = seed

        for (index in chars.indices.reversed()) {
            // Index 0 could only swap with itself, and skipping it means the state advances
            // exactly length minus one times.
            if (index <= 0) {
                continue
            }

            state = state * 6364136223846793005L + 1442695040888963407L
            // The high 32 bits are taken with ushr, so they are never negative and swapIndex falls
            // in 0..index; for example, index 3 takes the remainder mod 4.
            val swapIndex = ((state ushr 32) % (index + 1)).toInt()

            val temp = chars[index]
            chars[index] = chars[swapIndex]
            chars[swapIndex] = temp
        }

        return String(chars)
    }

    fun encrypt(plainText: String, key: String): String {
        // The length is checked in characters before the key is built from the string's UTF-8
        // bytes.
        require(key.length == 16 || key.length == 24 || key.length == 32) {
            "AES key 长度必须是 16、24 或 32 字节"
        }

        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")

        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun decrypt(cipherText: String, key: String): String {
        require(key.length == 16 || key.length == 24 || key.length == 32) {
            "AES key 长度必须是 16、24 或 32 字节"
        }

        val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")

        cipher.init(Cipher.DECRYPT_MODE, secretKey)

        // Malformed Base64 throws here, and doFinal throws if the padding does not check out after
        // decryption.
        val decrypted = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP))

        return String(decrypted, Charsets.UTF_8)
    }
}
