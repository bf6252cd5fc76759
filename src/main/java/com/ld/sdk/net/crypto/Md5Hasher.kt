/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, 32 characters
 * long.
 */
package com.ld.sdk.net.crypto

import java.security.MessageDigest

object Md5Hasher {
    val instance get() = this

    fun md5(content: String): String {
        val digest = MessageDigest.getInstance("MD5")

        return digest.digest(content.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> byte.toHex() }
    }

    /**
     * %02x keeps leading zeros, so each byte gives exactly two characters.
     */
    private fun Byte.toHex(): String = String.format("%02x", this)
}
