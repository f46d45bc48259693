/*
 * Fetches the API base URL with one GET to a bootstrap endpoint, which the safedistance.bootstrap
 * system property can override, and reports the outcome as a PlatformConnectionStatus. Any failure
 * becomes a disconnected "offline" status instead of an exception.
 */
package vn.sylerix.safedistance

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PlatformConnection {
    // Bootstrap is public discovery only. It never sends identity or location.
    fun connect(): PlatformConnectionStatus = runCatching {
        val connection = (URL(System.getProperty("safedistance.bootstrap", "https://api.bootstrap.example/api/v1/bootstrap")).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
        }
        connection.use { current ->
            if (current.responseCode !in 200..299) error("Bootstrap HTTP ${current.responseCode}")
            val body = current.inputStream.bufferedReader().use { it.readText() }
            val apiBase = JSONObject(body).getString("api_base")
            require(apiBase.startsWith("https://")) { "Bootstrap must return HTTPS API" }
            PlatformConnectionStatus(true, apiBase, "connected")
        }
    }.getOrElse { PlatformConnectionStatus(false, message = "offline") }

    /**
     * HttpURLConnection is not Closeable, so this helper calls disconnect in finally, even when
     * the block throws.
     */
    private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R =
        try { block(this) } finally { disconnect() }
}
