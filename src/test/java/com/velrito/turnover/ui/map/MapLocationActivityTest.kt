/*
 * Checks that the location picker, started for a result with request code 3, finds the device
 * position and returns it along with a saved map image. Before the screen starts, location
 * permissions are granted and the shadow LocationManager gets an enabled GPS provider with a known
 * fix. The returned MediaModel must carry the same coordinates and point to a non-empty file.
 */
package com.velrito.turnover.ui.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.amap.api.maps.MapView
import com.velrito.turnover.R
import com.velrito.turnover.TestServer
import com.velrito.turnover.TestServer.Companion.waitFor
import com.velrito.turnover.manager.media.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapLocationActivityTest {
    @Test
    fun myLocationIsPickedAndReturnedWithAMapImage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 29.56; longitude = 106.46 })
        // A plain host activity launches the picker for a result, so the started intent can then
        // be read from the host's shadow.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MapLocationActivity.launch(host, 3)
        val map = TestServer.start<MapLocationActivity>(shadowOf(host).nextStartedActivityForResult.intent)
        // Confirming before the map has a position would leave nothing to return, so the test
        // waits for it.
        waitFor { map.findViewById<MapView>(R.id.map).map.myLocation != null }
        // The right title-bar button sends the pick back and finishes the screen.
        map.findViewById<View>(R.id.tb_right).performClick()
        waitFor { map.isFinishing }
        val model = shadowOf(map).resultIntent.getSerializableExtra("location") as MediaModel
        assertEquals(29.56 to 106.46, model.latitude to model.longitude)
        // A non-empty file shows that the map image was written to disk.
        assertEquals(true, java.io.File(model.filePath).length() > 0)
    }
}
