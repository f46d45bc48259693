/*
 * Inserts each point on one background thread, one at a time in arrival order; the callback gets
 * the result or exception there.
 */
package vn.sylerix.safedistance

import android.content.Context
import java.util.concurrent.Executors

object TelemetryIngress {
    private val io = Executors.newSingleThreadExecutor()

    fun accept(context: Context, point: TelemetryPoint, result: (Result<InsertResult>) -> Unit) {
        io.execute {
            result(runCatching { TrackStore(context.applicationContext).use { it.insertOnce(point) } })
        }
    }
}
