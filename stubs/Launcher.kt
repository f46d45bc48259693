// Stand-in for the phone's user and GPS: starts MainActivity under Robolectric, grants the location permission it asks for,
// plays the fixes of -Dsafedistance.fixes (latitude,longitude,accuracy[,speed];...) and prints the screen.
package vn.sylerix.safedistance

import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        // Every requested permission is reported as granted, whereas Android's own dialog returns
        // what the user picks, so a denial is never played.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PERMISSION_GRANTED })
        println("--- started\n" + await(activity, 1))
        System.getProperty("safedistance.fixes", "").split(';').filter { it.isNotBlank() }.forEachIndexed { i, fix ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(activity.getSystemService(LocationManager::class.java)!!).simulateLocation(fix(fix))
            println("--- after fix $fix\n" + await(activity, i + 2))
        }
    }

    companion object {
        fun fix(text: String) = text.split(',').map(String::toDouble).let { v ->
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = v[0]; longitude = v[1]; accuracy = v[2].toFloat(); v.getOrNull(3)?.let { speed = it.toFloat() }
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        }

        fun await(activity: Activity, lines: Int): String {
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                val text = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
                if (text.lines().size >= lines && text.isNotEmpty()) return text
                Thread.sleep(50)
            }
            error("the screen never showed $lines lines")
        }
    }
}
