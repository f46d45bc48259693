/*
 * Exercises TrackStore and TelemetryIngress on Robolectric's SQLite: insert outcomes, pending
 * order and filtering, acknowledgement with pruning, and upgrade of a version 1 database. The
 * point helper derives eventId from the sequence, so equal arguments build equal points.
 */
package vn.sylerix.safedistance

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.sylerix.safedistance.InsertResult.*

const val DEVICE = "123e4567-e89b-12d3-a456-426614174000"

@RunWith(RobolectricTestRunner::class)
class TrackStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun point(sequence: Long, speed: Float? = 1.5f, capturedAtMs: Long = 1_000, bootId: String = "boot", deviceId: String = DEVICE) =
        TelemetryPoint(deviceId, "e$sequence", sequence, capturedAtMs, 10.7, 106.6, 5f, speed, bootId)
    /**
     * Each row becomes its column values joined by spaces, e.g. 10000 0.
     */
    private fun TrackStore.rows(sql: String) = readableDatabase.rawQuery(sql, null).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString(" ") { c.getString(it) } }
    }

    @Test fun ingressStoresValidPointAndFailsInvalidOne() {
        // Ingress answers through a callback, so results are read from a queue with a timeout; an
        // invalid point arrives as a failed Result rather than a throw.
        val results = LinkedBlockingQueue<Result<InsertResult>>()
        TelemetryIngress.accept(context, point(0)) { results.put(it) }
        assertEquals(STORED, results.poll(10, SECONDS)!!.getOrThrow())
        assertEquals(listOf(point(0)), TrackStore(context).use { it.pending(setOf(DEVICE)) })
        TelemetryIngress.accept(context, point(1, speed = -1f)) { results.put(it) }
        assertTrue(results.poll(10, SECONDS)!!.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun insertOnceTellsDuplicateConflictAndFullQueue() = TrackStore(context, maxPending = 2).use { store ->
        assertEquals(STORED, store.insertOnce(point(0, null)))
        assertEquals(DUPLICATE, store.insertOnce(point(0, null)))
        // Same key as the stored point but a different speed: a conflict throws instead of
        // returning DUPLICATE.
        assertThrows(IllegalArgumentException::class.java) { store.insertOnce(point(0)) }
        assertEquals(listOf(point(0, null)), store.pending(setOf(DEVICE)))
        assertEquals(STORED, store.insertOnce(point(1)))
        assertEquals(QUEUE_FULL, store.insertOnce(point(2)))
        // With the queue full, a resend of point 1 is still reported as DUPLICATE rather than
        // QUEUE_FULL.
        assertEquals(DUPLICATE, store.insertOnce(point(1)))
    }

    @Test fun pendingGivesAllowedDevicesInInsertionOrderWithinClampedLimit() = TrackStore(context).use { store ->
        val mine = listOf(point(2), point(1, capturedAtMs = 9_000), point(0))
        // Inserted out of sequence order with another device's point between them; pending keeps
        // insertion order and drops the other device.
        listOf(mine[0], point(0, deviceId = "00000000-0000-0000-0000-000000000000"), mine[1], mine[2]).forEach { store.insertOnce(it) }
        assertEquals(mine, store.pending(setOf(DEVICE)))
        // A limit of 0 is raised to 1.
        assertEquals(mine.take(1), store.pending(setOf(DEVICE), 0))
        assertEquals(emptyList<TelemetryPoint>(), store.pending(emptySet()))
        // newest returns the point captured last, at 9,000, though it was not inserted last.
        assertEquals(mine[1], store.newest())
        (3L..100L).forEach { store.insertOnce(point(it)) }
        // 101 points are pending, yet a limit of 500 returns 100.
        assertEquals(100, store.pending(setOf(DEVICE), 500).size)
    }

    @Test fun acknowledgeMarksOnlySentAndAckedKeysOnceAndKeepsNewest10000() = TrackStore(context, maxPending = 3).use { store ->
        val (a, b, c) = listOf(point(0), point(1), point(2)).onEach { store.insertOnce(it) }
        // Only a is both sent and acknowledged, so one row changes; b was not acknowledged and c
        // was not sent.
        assertEquals(1, store.acknowledge(listOf(a, b), setOf(a.key, c.key)))
        assertEquals(0, store.acknowledge(listOf(a), setOf(a.key)))
        assertEquals(listOf(b, c), store.pending(setOf(DEVICE)))
        assertEquals(2, store.pendingCount())
        // With maxPending 3, acknowledging a freed a slot, so point 3 fits.
        assertEquals(STORED, store.insertOnce(point(3)))
        // Adds 9,999 acknowledged rows with sequences 1 to 9,999 and boot id old; with a that
        // makes 10,000.
        store.writableDatabase.execSQL("WITH RECURSIVE n(i) AS (SELECT ? UNION ALL SELECT i+1 FROM n WHERE i<?) " +
            "INSERT INTO telemetry_points SELECT NULL,?,'',?,i,1,0,0,0,NULL,'ACKNOWLEDGED' FROM n", arrayOf(1, 9_999, DEVICE, "old"))
        assertEquals(1, store.acknowledge(listOf(b), setOf(b.key)))
        // Acknowledging b made 10,001; the count is back to 10,000 and a's row, event e0, is no
        // longer among them.
        assertEquals(listOf("10000 0"), store.rows("SELECT COUNT(*), SUM(event_id='e0') FROM telemetry_points WHERE sync_state='ACKNOWLEDGED'"))
    }

    @Test fun upgradesVersionOneDatabaseKeepingRowsIdsAndStates() {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("distance-track.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("""CREATE TABLE telemetry_points (id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT NOT NULL, event_id TEXT NOT NULL,
                sequence_no INTEGER NOT NULL, captured_at_ms INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy_m REAL NOT NULL,
                speed_mps REAL, sync_state TEXT NOT NULL DEFAULT 'PENDING', UNIQUE(device_id,sequence_no))""")
            db.execSQL("CREATE INDEX idx_telemetry_pending ON telemetry_points(sync_state,id)")
            listOf(arrayOf<Any?>(7, 1, null, "PENDING"), arrayOf<Any?>(3, 2, 1.5, "ACKNOWLEDGED"), arrayOf<Any?>(5, 0, 1.5, "PENDING")).forEach { (id, seq, speed, state) ->
                db.execSQL("INSERT INTO telemetry_points VALUES (?,?,?,?,1000,10.7,106.6,5,?,?)", arrayOf(id, DEVICE, "e$seq", seq, speed, state))
            }
            // Marks the file as schema version 1, so opening it through TrackStore upgrades it.
            db.version = 1
        }
        TrackStore(context).use { store ->
            assertEquals(listOf("3 legacy-v1 ACKNOWLEDGED", "5 legacy-v1 PENDING", "7 legacy-v1 PENDING"), store.rows("SELECT id,boot_id,sync_state FROM telemetry_points ORDER BY id"))
            // Boot id legacy-v1 is filled in, and pending follows id order: id 5 (sequence 0)
            // before id 7.
            assertEquals(listOf(point(0, bootId = "legacy-v1"), point(1, null, bootId = "legacy-v1")), store.pending(setOf(DEVICE)))
        }
    }
}
