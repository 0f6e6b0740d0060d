/*
 * Checks that the target map screen shows the address passed to launch and centers its camera on
 * the given coordinates. Launch goes through a bare host activity, and the intent that activity
 * starts is then started as the map screen.
 */
package com.velrito.turnover.ui.map

import android.widget.TextView
import com.amap.api.maps.MapView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTargetActivityTest {
    @Test
    fun showsTheSentLocation() {
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MapTargetActivity.launch(host, "重庆大学", 29.56, 106.46)
        val activity = TestServer.start<MapTargetActivity>(shadowOf(host).nextStartedActivity)
        assertEquals("重庆大学", activity.findViewById<TextView>(R.id.address).text.toString())
        val target = activity.findViewById<MapView>(R.id.map).map.cameraPosition.target
        // The coordinates are compared as one pair, so latitude and longitude must both match
        // exactly.
        assertEquals(29.56 to 106.46, target.latitude to target.longitude)
    }
}
