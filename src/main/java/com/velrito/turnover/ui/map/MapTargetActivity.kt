/*
 * Shows a fixed location on an AMap view, with the place title as text below the map. A marker is
 * added at the camera target. The forward button is active only when the screen was opened with a
 * message id. The MapView's lifecycle calls are passed on from this activity's matching callbacks,
 * which the map view needs to render and free its resources.
 */
package com.velrito.turnover.ui.map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.velrito.turnover.R
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.ChatForwardActivity
import com.velrito.turnover.widget.TitleBar

/**
 * 在地图上查看一个位置
 */
class MapTargetActivity : BaseActivity() {

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_LATITUDE = "extra_latitude"
        private const val EXTRA_LONGITUDE = "extra_longitude"
        private const val EXTRA_MESSAGE_ID = "extra_message_id"

        /**
         * 带消息 id 时可以转发该位置消息
         */
        fun launch(context: Context, title: String?, latitude: Double, longitude: Double, msgId: String? = null) {
            // A null title or message id is stored as a null extra and read back as null.
            context.startActivity(Intent(context, MapTargetActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_LATITUDE, latitude)
                .putExtra(EXTRA_LONGITUDE, longitude)
                .putExtra(EXTRA_MESSAGE_ID, msgId))
        }

        /**
         * Opening from a media model passes no message id, so the forward button is not wired.
         */
        fun launch(context: Context, media: MediaModel) = launch(context, media.note, media.latitude, media.longitude)
    }

    private val map by lazy { findViewById<MapView>(R.id.map) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_target)
        val title = intent.getStringExtra(EXTRA_TITLE)
        // Missing coordinates default to 0.0, 0.0.
        val target = LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0))
        val msgId = intent.getStringExtra(EXTRA_MESSAGE_ID)

        findViewById<TitleBar>(R.id.title_bar).apply {
            setLeftClickListener(View.OnClickListener { finish() })
            // Forwarding sends a list holding only this message's id.
            if (msgId != null) {
                setRightClickListener(View.OnClickListener { ChatForwardActivity.launchForMessage(this@MapTargetActivity, arrayListOf(msgId)) })
            }
        }
        findViewById<TextView>(R.id.address).text = title

        // Must be called before the map is used, and gets the saved state that onSaveInstanceState
        // stored.
        map.onCreate(savedInstanceState)
        val aMap = map.map
        aMap.uiSettings.isZoomControlsEnabled = false
        // Zooms to level 16 and then centers on the target, so the view starts close up on the
        // point.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16f))
        aMap.moveCamera(CameraUpdateFactory.newLatLng(target))
        aMap.setOnMapLoadedListener {
            // 标记固定在地图中心，即目标位置
            val point = aMap.projection.toScreenLocation(aMap.cameraPosition.target)
            // Placed by screen pixels rather than coordinates, with its center on that point, so
            // it stays on the same spot of the view while the map moves.
            aMap.addMarker(MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_marker)))
                .setPositionByPixels(point.x, point.y)
        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }
}
