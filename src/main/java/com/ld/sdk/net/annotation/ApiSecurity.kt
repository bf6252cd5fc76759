/*
 * Marks a service function with how much request protection it needs, defaulting to full.
 */
package com.ld.sdk.net.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiSecurity(val level: SecurityLevel = SecurityLevel.FULL) {
    enum class SecurityLevel {
        NONE,       // 不加密、不签名
        SIGN_ONLY,  // 仅签名
        FULL        // 加密+签名
    }
}
