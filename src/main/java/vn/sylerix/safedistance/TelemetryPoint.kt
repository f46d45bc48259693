/*
 * Holds one location fix with its device, boot and sequence identity. validate throws
 * IllegalArgumentException at the first field out of range, and key bundles device, boot and
 * sequence.
 */
package vn.sylerix.safedistance

data class TelemetryPoint(
    val deviceId: String,
    val eventId: String,
    val sequence: Long,
    val capturedAtMs: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val speedMetersPerSecond: Float?,
    val bootId: String
) {
    fun validate() {
        // Only the 8-4-4-4-12 hex form with hyphens passes, and matches requires the whole string
        // to fit.
        require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(deviceId)) {
            "device_id must be the provisioned UUID"
        }
        require(bootId.isNotBlank() && bootId.length <= 64 && eventId.length <= 128)
        require(sequence >= 0 && capturedAtMs > 0)
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        require(accuracyMeters.isFinite() && accuracyMeters in 0f..10_000f)
        // A null speed is allowed; a negative or NaN speed fails.
        require(speedMetersPerSecond == null || (speedMetersPerSecond.isFinite() && speedMetersPerSecond in 0f..200f))
    }

    val key: TelemetryKey get() = TelemetryKey(deviceId, bootId, sequence)
}
