/*
 * Tests PlatformConnection.connect against a local BootstrapServer whose address it reads from the
 * safedistance.bootstrap system property.
 */
package vn.sylerix.safedistance

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Port 0 lets the system pick a free port; a path other than the served one gets a 404.
 */
fun serveBootstrap(apiBase: String, path: String = "/api/v1/bootstrap") = BootstrapServer.start(0, apiBase).also {
    System.setProperty("safedistance.bootstrap", "http://127.0.0.1:${it.address.port}$path")
}

@RunWith(RobolectricTestRunner::class)
class PlatformConnectionTest {
    private val offline = PlatformConnectionStatus(false, message = "offline")
    private fun connect(apiBase: String, path: String = "/api/v1/bootstrap") =
        serveBootstrap(apiBase, path).let { try { PlatformConnection.connect() } finally { it.stop(0) } }

    @Test fun connectsWithHttpsApiBase() =
        assertEquals(PlatformConnectionStatus(true, "https://api.test.example", "connected"), connect("https://api.test.example"))

    @Test fun offlineWhenApiBaseIsNotHttpsPathMissingOrNothingListens() {
        assertEquals(offline, connect("http://api.test.example"))
        assertEquals(offline, connect("https://api.test.example", "/api/v1/missing"))
        // The socket is closed as soon as its port is read, so nothing listens there.
        System.setProperty("safedistance.bootstrap", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        assertEquals(offline, PlatformConnection.connect())
    }
}
