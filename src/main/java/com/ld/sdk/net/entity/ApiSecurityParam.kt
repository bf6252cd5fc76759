/*
 * Single-field JSON wrapper that carries an encrypted request body as data.
 */
package com.ld.sdk.net.entity

data class ApiSecurityParam(val data: String)
