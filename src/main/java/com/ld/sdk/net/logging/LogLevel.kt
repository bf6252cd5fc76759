package com.ld.sdk.net.logging

enum class LogLevel {
    NONE,    // nothing
    BASIC,   // request line, response code and time
    HEADERS, // BASIC with the headers
    BODY     // HEADERS with the bodies
}
