package com.ld.sdk.util

/**
 * Percent-encodes what a URL may not hold raw, leaving its reserved characters and existing
 * escapes as they are.
 */
fun encodeUrl(url: String): String {
    val allowed = ":/?#[]@!$&'()*+,;=-._~%"
    val sb = StringBuilder()
    for (b in url.toByteArray(Charsets.UTF_8)) {
        val c = b.toInt() and 0xff
        if (c < 0x80 && (Character.isLetterOrDigit(c) || allowed.indexOf(c.toChar()) >= 0)) {
            sb.append(c.toChar())
        } else {
            sb.append('%').append(String.format("%02X", c))
        }
    }
    return sb.toString()
}
