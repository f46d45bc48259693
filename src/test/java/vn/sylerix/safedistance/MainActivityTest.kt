/*
 * Runs MainActivity under Robolectric with the permission already granted and a local bootstrap
 * server, then checks the connection line and, after one simulated fix, the stored-point line.
 */
package vn.sylerix.safedistance

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun showsPlatformThenStoredFix() {
        val server = serveBootstrap("https://api.test.example")
        try {
            // Granted before setup, so onCreate starts updates at once instead of requesting the
            // permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals("connected https://api.test.example", Launcher.await(activity, 1))
            shadowOf(activity.getSystemService(LocationManager::class.java)!!).simulateLocation(Launcher.fix("10.77,106.70,5"))
            // Index 1 is the second screen line, written by the ingress callback.
            assertEquals("STORED 1 pending", Launcher.await(activity, 2).lines()[1])
        } finally { server.stop(0) }
    }
}
