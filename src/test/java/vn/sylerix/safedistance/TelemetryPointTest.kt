/*
 * Checks that validate accepts the boundary speed of 200 and rejects each single-field break, and
 * that the key ignores eventId and coordinates.
 */
package vn.sylerix.safedistance

import org.junit.Assert.*
import org.junit.Test

class TelemetryPointTest {
    private val valid = TelemetryPoint(DEVICE, "", 0, 1, 10.7, 106.6, 5f, null, "boot")

    @Test fun validateRefusesEachBrokenRule() {
        valid.validate(); valid.copy(speedMetersPerSecond = 200f).validate()
        // Each copy moves one field just past a limit, such as a 65-character boot id, a
        // 129-character event id or latitude 90.5.
        listOf(valid.copy(deviceId = "phone-1"), valid.copy(bootId = " "), valid.copy(bootId = "b".repeat(65)), valid.copy(eventId = "e".repeat(129)),
            valid.copy(sequence = -1), valid.copy(capturedAtMs = 0), valid.copy(latitude = Double.NaN), valid.copy(latitude = 90.5),
            valid.copy(longitude = -180.5), valid.copy(accuracyMeters = -1f), valid.copy(accuracyMeters = 10_001f),
            valid.copy(speedMetersPerSecond = Float.NaN), valid.copy(speedMetersPerSecond = 201f)
        ).forEach { assertThrows(IllegalArgumentException::class.java, it::validate) }
    }

    @Test fun keyIsDeviceBootAndSequence() {
        assertEquals(TelemetryKey(DEVICE, "boot", 0), valid.copy(eventId = "resent", latitude = 11.0).key)
    }
}
