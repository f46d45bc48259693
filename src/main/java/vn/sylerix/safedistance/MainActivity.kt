/*
 * Turns each GPS fix into a TelemetryPoint, hands it to TelemetryIngress and appends the outcome
 * as a new line on one TextView. onCreate loads or creates the saved device id, checks the
 * platform connection on a background thread, and starts one-second GPS updates once fine location
 * is granted, either already or through the permission callback. The boot id and sequence live in
 * the companion, so every instance in the process shares them.
 */
package vn.sylerix.safedistance

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var screen: TextView
    private lateinit var deviceId: String
    private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager
    /**
     * Only called once startUpdates has registered it, and by then onCreate has set deviceId;
     * speed is null when the fix has none.
     */
    private val listener = LocationListener { fix ->
        val point = TelemetryPoint(deviceId, UUID.randomUUID().toString(), sequence.getAndIncrement(), fix.time, fix.latitude, fix.longitude,
            fix.accuracy, if (fix.hasSpeed()) fix.speed else null, bootId)
        TelemetryIngress.accept(this, point) { result ->
            show(result.fold({ "${it.name} ${TrackStore(applicationContext).use { store -> store.pendingCount() }} pending" }, { it.message ?: "$it" }))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = TextView(this).also { setContentView(it) }
        val prefs = getSharedPreferences("safedistance", MODE_PRIVATE)
        deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        thread { PlatformConnection.connect().let { show(if (it.connected) "connected ${it.apiBase}" else it.message) } }
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) startUpdates() else requestPermissions(arrayOf(ACCESS_FINE_LOCATION), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A cancelled request gives an empty array, so firstOrNull is null and updates stay off.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) startUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() = locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, mainLooper)

    private fun show(line: String) = runOnUiThread { screen.append(if (screen.text.isEmpty()) line else "\n$line") }

    override fun onDestroy() {
        locations.removeUpdates(listener)
        super.onDestroy()
    }

    private companion object {
        val bootId = UUID.randomUUID().toString()
        val sequence = AtomicLong()
    }
}
