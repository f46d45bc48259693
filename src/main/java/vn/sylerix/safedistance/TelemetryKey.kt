/*
 * Identity of a telemetry point: device, boot and sequence together.
 */
package vn.sylerix.safedistance

data class TelemetryKey(val deviceId: String, val bootId: String, val sequence: Long)
