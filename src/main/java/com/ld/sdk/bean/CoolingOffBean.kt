/*
 * A bean class with no fields, methods or constructor parameters.
 */
package com.ld.sdk.bean

class CoolingOffBean
