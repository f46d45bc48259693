/*
 * Stores location telemetry in SQLite as a queue of points waiting to be uploaded. insertOnce adds
 * each point at most once, keyed by device, boot and sequence, and refuses new rows once the
 * pending backlog is full. pending reads that backlog for a set of devices. acknowledge then marks
 * the confirmed points as sent and trims the old acknowledged rows. All writes run inside one
 * transaction each.
 */
package vn.sylerix.safedistance

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * maxPending limits only rows still in the PENDING state; acknowledged rows do not count toward
 * it.
 */
class TrackStore(context: Context, private val maxPending: Int = 100_000) : SQLiteOpenHelper(context, "distance-track.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE constraint is the idempotency key; event_id plays no part in matching.
        db.execSQL("""CREATE TABLE telemetry_points (
            id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT NOT NULL, event_id TEXT NOT NULL,
            boot_id TEXT NOT NULL, sequence_no INTEGER NOT NULL, captured_at_ms INTEGER NOT NULL,
            latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL NOT NULL, speed_mps REAL,
            sync_state TEXT NOT NULL DEFAULT 'PENDING', UNIQUE(device_id,boot_id,sequence_no))""")
        // The index matches the pending queries, which filter on sync_state and sort by id.
        db.execSQL("CREATE INDEX idx_telemetry_pending ON telemetry_points(sync_state,id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Renaming moves the old index with the table, and index names share one schema namespace.
        // So the index is dropped before onCreate recreates it under the same name.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE telemetry_points RENAME TO telemetry_points_v1")
            db.execSQL("DROP INDEX IF EXISTS idx_telemetry_pending")
            onCreate(db)
            // Old rows keep their ids and states, and all of them get the boot id 'legacy-v1'.
            db.execSQL("""INSERT INTO telemetry_points
                (id,device_id,event_id,boot_id,sequence_no,captured_at_ms,latitude,longitude,accuracy_m,speed_mps,sync_state)
                SELECT id,device_id,event_id,'legacy-v1',sequence_no,captured_at_ms,latitude,longitude,accuracy_m,speed_mps,sync_state
                FROM telemetry_points_v1""")
            db.execSQL("DROP TABLE telemetry_points_v1")
        }
    }

    @Synchronized fun insertOnce(point: TelemetryPoint): InsertResult {
        point.validate()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Lookup by the same key that the UNIQUE constraint enforces.
            val previous = query("WHERE device_id=? AND boot_id=? AND sequence_no=?", arrayOf(point.deviceId, point.bootId, point.sequence.toString())).firstOrNull()
            // Returning here ends the transaction without success, so nothing is written.
            if (previous == point) return InsertResult.DUPLICATE
            // The same key with different contents throws, and the transaction rolls back.
            require(previous == null) { "Conflicting telemetry key; retain source record for inspection" }
            if (pendingCount() >= maxPending) return InsertResult.QUEUE_FULL
            db.insertOrThrow("telemetry_points", null, ContentValues().apply {
                put("device_id", point.deviceId); put("event_id", point.eventId); put("boot_id", point.bootId); put("sequence_no", point.sequence); put("captured_at_ms", point.capturedAtMs)
                // A null speed is left out, so the column stays NULL, and sync_state takes its
                // PENDING default.
                put("latitude", point.latitude); put("longitude", point.longitude); put("accuracy_m", point.accuracyMeters); point.speedMetersPerSecond?.let { put("speed_mps", it) }
            })
            db.setTransactionSuccessful(); return InsertResult.STORED
        } finally { db.endTransaction() }
    }
    fun pendingCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM telemetry_points WHERE sync_state='PENDING'", null).use { c -> c.moveToFirst(); c.getInt(0) }
    /**
     * Column order must match TelemetryPoint's constructor arguments; boot_id is read last, at
     * index 8.
     */
    private fun query(suffix: String, args: Array<String>? = null): List<TelemetryPoint> = readableDatabase.rawQuery("SELECT device_id,event_id,sequence_no,captured_at_ms,latitude,longitude,accuracy_m,speed_mps,boot_id FROM telemetry_points $suffix", args).use { c ->
        val out = mutableListOf<TelemetryPoint>(); while (c.moveToNext()) out += TelemetryPoint(c.getString(0),c.getString(1),c.getLong(2),c.getLong(3),c.getDouble(4),c.getDouble(5),c.getFloat(6),if (c.isNull(7)) null else c.getFloat(7),c.getString(8)); out
    }
    fun newest(): TelemetryPoint? = query("ORDER BY captured_at_ms DESC LIMIT 1").firstOrNull()
    /**
     * The limit is clamped to between 1 and 100; for example, 500 becomes 100 and 0 becomes 1.
     * Each chunk is capped, and then the combined list is cut to that clamped limit.
     */
    fun pending(allowedDevices: Set<String>, limit: Int = 100): List<TelemetryPoint> {
        if (allowedDevices.isEmpty()) return emptyList()
        // Device ids are bound as parameters, at most 400 per statement
        val points = ArrayList<TelemetryPoint>(); allowedDevices.toList().chunked(400).forEach { ids ->
            points += query("WHERE sync_state='PENDING' AND device_id IN (${ids.joinToString(",") { "?" }}) ORDER BY id LIMIT ${limit.coerceIn(1,100)}", ids.toTypedArray())
        }
        return points.take(limit.coerceIn(1, 100))
    }
    fun acknowledge(sent: List<TelemetryPoint>, acked: Set<TelemetryKey>): Int {
        // Only keys that were both sent and acknowledged are updated. Rows already acknowledged
        // match no row, so a repeated call returns 0.
        val confirmed = sent.map { it.key }.toSet() intersect acked; val db = writableDatabase; db.beginTransaction()
        try { var changed = 0; confirmed.forEach { changed += db.update("telemetry_points", ContentValues().apply { put("sync_state", "ACKNOWLEDGED") }, "device_id=? AND boot_id=? AND sequence_no=? AND sync_state='PENDING'", arrayOf(it.deviceId, it.bootId, it.sequence.toString())) }
            // Keep only the newest 10000 acknowledged rows
            db.execSQL("DELETE FROM telemetry_points WHERE sync_state='ACKNOWLEDGED' AND id NOT IN (SELECT id FROM telemetry_points WHERE sync_state='ACKNOWLEDGED' ORDER BY id DESC LIMIT 10000)"); db.setTransactionSuccessful(); return changed
        } finally { db.endTransaction() }
    }
}
