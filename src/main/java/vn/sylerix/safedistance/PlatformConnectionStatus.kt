/*
 * Holds a bootstrap result; on failure PlatformConnection leaves apiBase empty.
 */
package vn.sylerix.safedistance

data class PlatformConnectionStatus(
    val connected: Boolean,
    val apiBase: String = "",
    val message: String = ""
)
