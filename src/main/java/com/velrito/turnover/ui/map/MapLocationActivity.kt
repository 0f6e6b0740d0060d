/*
 * Lets the user pick a place on an AMap map and returns it to the caller as a location media model
 * with a cropped map snapshot. Once location permissions are granted, launchMap wires up the map,
 * a centre marker, reverse geocoding, nearby POI search and keyword input tips. Each finished
 * camera move reverse-geocodes the marker position, which sets the address labels and the city,
 * then runs a POI query around the marker. Clicks in either list animate the camera and set
 * clickAdapter so that the resulting camera stop skips that lookup. The right title button
 * screenshots the map, crops its centre and finishes with RESULT_OK.
 */
package com.velrito.turnover.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.search.TurnoverSearchBar
import kotlinx.android.synthetic.main.activity_map_location.*
import java.io.Serializable

/**
 * 地图定位
 */
@SuppressLint("SetTextI18n")
class MapLocationActivity : BaseActivity(), AMap.OnMyLocationChangeListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener {
    private lateinit var aMap: AMap
    /**
     * Assigned only in the map-loaded callback, so regeocode, poiQuery and the screenshot handler
     * read its position only after the map has loaded.
     */
    private lateinit var marker: Marker
    private lateinit var geocodeSearch: GeocodeSearch
    private lateinit var poiAdapter: LocationAdapter
    private lateinit var tipAdapter: LocationAdapter
    /**
     * Assigned at the end of launchMap; only the search bar callbacks read it, and they fire after
     * setup.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    private val zoomLevel = 16f
    /**
     * Null until the first reverse geocode, then holds the city from the latest result and limits
     * both input tips and the POI search.
     */
    private var cityCode: String? = null
    /**
     * Set to true when a list click animates the camera to a point. The next onCameraChangeFinish
     * resets it instead of geocoding, so the clicked name and its highlight survive that one
     * camera stop.
     */
    var clickAdapter = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_location)
        // All map setup, including map.onCreate, waits for the permission result.
        checkPermission(savedInstanceState)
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

    private fun checkPermission(savedInstanceState: Bundle?) {
        // If the request reports a grant, the map is built. Otherwise a non-cancelable alert
        // offers one button, which finishes the activity.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (it) {
                launchMap(savedInstanceState)
            } else {
                alert("请打开位置权限", "提示") {
                    positiveButton("确定") { finish() }
                }.apply {
                    setCancelable(false)
                }.show()
            }
        }
    }

    fun launchMap(savedInstanceState: Bundle?) {
        //初始化地图控制器对象
        map.onCreate(savedInstanceState)
        //蓝点的显示
        val locationStyle = MyLocationStyle()
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
        locationStyle.myLocationType(1)
        // A colour value of 0 is fully transparent ARGB, so the accuracy circle draws no stroke or
        // fill around the custom icon.
        locationStyle.strokeColor(0)
        locationStyle.radiusFillColor(0)
        aMap = map.map
        aMap.myLocationStyle = locationStyle
        aMap.isMyLocationEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = true
        aMap.setOnMyLocationChangeListener(this)
        aMap.setOnCameraChangeListener(this)
        // Runs once the map has loaded. It places the marker at the screen pixel of the camera
        // target, and setPositionByPixels keeps it fixed there while the map pans, so
        // marker.position always reports the geographic point under the screen centre.
        aMap.setOnMapLoadedListener {
            val latLng = aMap.cameraPosition.target
            val projection = aMap.projection
            val point = projection.toScreenLocation(latLng)
            marker = aMap.addMarker(MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_marker)))
            marker.setPositionByPixels(point.x, point.y)
        }
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(this)
        // Quitting the search bar before finishing applies to both exits, the back button here and
        // the screenshot callback.
        title_bar.setLeftClickListener { search_bar.quit();finish() }
        title_bar.setRightClickListener {
            showLoading()
            aMap.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                override fun onMapScreenShot(bitmap: Bitmap?, code: Int) {
                    dismissLoading()
                    search_bar.quit()
                    // a non-zero code means the map has finished rendering
                    if (code != 0 && bitmap != null) {
                        // An empty or null label falls back to "未知位置". The coordinates come from
                        // the centre marker, not from the device location.
                        val model = MediaFactory.createForLocation(if (location1.text == null || location1.text.isEmpty()) "未知位置" else location1.text.toString(),
                                crop(bitmap), marker.position.latitude, marker.position.longitude)
                        setResult(Activity.RESULT_OK, Intent().apply { putExtra("location", model as Serializable) })
                        finish()
                    } else {
                        toast("地图未渲染完成")
                    }
                }

                override fun onMapScreenShot(bitmap: Bitmap?) {
                }
            })
        }
        search_bar.setOnSearchListener(object : TurnoverSearchBar.OnSearchListener {
            override fun onSearchStart() {
                // When the sheet is expanded, the hide animation runs first, so GONE is delayed
                // 300 ms to let it finish. The state can only become STATE_HIDDEN while isHideable
                // is true, which is why the flag is set first.
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottom_sheet.postDelayed({ bottom_sheet.visibility = View.GONE }, 300)
                } else {
                    bottom_sheet.visibility = View.GONE
                }
                bottomSheetBehavior.isHideable = true
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }

            // Reverses onSearchStart. The sheet can no longer be swiped away, it returns to
            // collapsed, and it becomes visible again after the same 300 ms delay.
            override fun onSearchStop() {
                tip_list.visibility = View.GONE
                bottomSheetBehavior.isHideable = false
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                bottom_sheet.postDelayed({ bottom_sheet.visibility = View.VISIBLE }, 300)
            }

            override fun onSearch(keywords: String) {
                search(keywords)
            }
        })
        // Both adapters share setLocation as their click callback, so choosing a POI or a tip
        // writes its name into both labels.
        poiAdapter = LocationAdapter({ setLocation(it) })
        poi_list.layoutManager = LinearLayoutManager(this)
        poi_list.itemAnimator = null
        poi_list.adapter = poiAdapter
        tipAdapter = LocationAdapter({ setLocation(it) })
        tip_list.layoutManager = LinearLayoutManager(this)
        tip_list.itemAnimator = null
        tip_list.adapter = tipAdapter
        bottomSheetBehavior = BottomSheetBehavior.from(bottom_sheet)
    }

    private fun setLocation(location: String) {
        // The update is posted to the view's queue. The null-checked calls skip it if the views
        // are absent.
        location1?.post {
            location1?.text = location
            location2?.text = location
        }
    }

    fun search(location: String) {
        // Results arrive in onGetInputtips. cityLimit confines the tips to the city in cityCode.
        val query = InputtipsQuery(location, cityCode)
        query.cityLimit = true
        Inputtips(this, query).apply {
            setInputtipsListener(this@MapLocationActivity)
        }.requestInputtipsAsyn()
    }

    private fun regeocode() {
        if (marker.position != null) {
            val latLonPoint = LatLonPoint(marker.position.latitude, marker.position.longitude)
            // Searches within a 50 m radius of the marker using AMap coordinates. The answer comes
            // back in onRegeocodeSearched.
            val query = RegeocodeQuery(latLonPoint, 50f, GeocodeSearch.AMAP)
            geocodeSearch.getFromLocationAsyn(query)
        }
    }

    private fun poiQuery() {
        // An empty keyword plus this category list asks for any POI of those types. The search is
        // bounded to 1000 m around the marker and the city from the last geocode.
        val query = PoiSearch.Query("", "汽车服务|汽车销售|餐饮服务|购物服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|地名地址信息", cityCode)
        val poiSearch = PoiSearch(this, query)
        val latLonPoint = LatLonPoint(marker.position.latitude, marker.position.longitude)
        // Clearing the selection before the new results arrive stops an old highlight from
        // pointing into the replaced list.
        poiAdapter.selectedPosition = -1
        poiSearch.bound = PoiSearch.SearchBound(latLonPoint, 1000)
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    /**
     * Cuts a centred rectangle two thirds of the screen width wide with a 5:3 aspect ratio. For
     * example, a 1080-px screen and a 1080×1920 screenshot give a 720×432 crop at
     * x=(1080−720)/2=180, y=(1920−432)/2=744. The source is recycled afterwards, so callers must
     * use only the returned bitmap.
     */
    fun crop(source: Bitmap): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height
        val cropWidth = screenWidth * 2 / 3
        val cropHeight = cropWidth * 3 / 5
        val cropBitmap = Bitmap.createBitmap(source, (sourceWidth - cropWidth) / 2, (sourceHeight - cropHeight) / 2, cropWidth, cropHeight, null, false)
        if (!source.isRecycled) {
            source.recycle()
        }
        return cropBitmap
    }

    override fun onMyLocationChange(loc: Location?) {
        if (loc != null) {
            // Every non-null fix schedules a zoom to zoomLevel after 500 ms. zoomTo changes only
            // the zoom and keeps the current camera target.
            map.postDelayed({ aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel)) }, 500)
        }
    }

    override fun onCameraChange(cameraPosition: CameraPosition?) {

    }

    /**
     * A pan by the user clears the POI highlight and geocodes the new centre. A camera stop caused
     * by a list click only consumes the flag.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        if (!clickAdapter) {
            poiAdapter.selectedPosition = -1
            regeocode()
        } else {
            clickAdapter = false
        }
    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
        // Only result code 1000 with an address is used. The labels and city are updated, and then
        // poiQuery runs, so every successful reverse geocode refreshes the nearby list.
        if (code == 1000 && result != null) {
            result.regeocodeAddress?.let {
                val location = if (poiAdapter.selectedPosition != -1 && poiAdapter.itemCount > 0 && poiAdapter.itemCount > poiAdapter.selectedPosition) (poiAdapter.getItem(poiAdapter.selectedPosition) as? PoiItem)?.title else null
                setLocation(location ?: it.formatAddress)
                cityCode = it.city
                poiQuery()
            }
        }
    }

    override fun onGeocodeSearched(p0: GeocodeResult?, p1: Int) {

    }

    override fun onPoiSearched(result: PoiResult?, code: Int) {
        // A non-null result replaces the POI list and scrolls back to the first row. A null result
        // empties the list.
        if (result != null) {
            val poiResults = result.pois
            poiAdapter.reset(poiResults)
            poi_list.scrollToPosition(0)
        } else {
            poiAdapter.clear()
        }
    }

    override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {

    }

    override fun onGetInputtips(tip: MutableList<Tip>?, code: Int) {
        // Tips appear in tip_list only when at least one arrives. A null or empty answer hides the
        // list and shows a "no results" toast.
        if (tip != null && tip.size > 0) {
            tipAdapter.reset(tip)
            tip_list.visibility = View.VISIBLE
        } else {
            tip_list.visibility = View.GONE
            Toast.makeText(this@MapLocationActivity, "无搜索结果", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Items are either PoiItem or Tip and are told apart at bind and click time. A
     * selectedPosition of -1 means no row is highlighted.
     */
    private inner class LocationAdapter(val click: ((String) -> Unit)? = null) : BaseAdapter<Any, LocationAdapter.ViewHolder>() {
        var selectedPosition = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationAdapter.ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_list_location))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position), position)
        }

        /**
         * Rebinds both the old and the new row, so the old highlight is cleared and the new one
         * drawn.
         */
        fun setSelectedPositionNotify(position: Int) {
            val previous = selectedPosition
            selectedPosition = position
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val location: TextView = itemView.findViewById(R.id.location)
            private val distance: TextView = itemView.findViewById(R.id.distance)

            init {
                itemView.setOnClickListener {
                    // Ignores clicks on rows whose position is no longer valid, for example during
                    // a list update.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val item = getItem(adapterPosition)
                    when (item) {
                        is PoiItem -> {
                            // An item without coordinates still updates the labels and the
                            // highlight, but the camera stays put and clickAdapter stays false.
                            item.latLonPoint?.let {
                                val latLng = LatLng(it.latitude, it.longitude)
                                aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                                clickAdapter = true
                            }
                            click?.invoke(item.title)
                        }
                        is Tip -> {
                            item.point?.let {
                                val latLng = LatLng(it.latitude, it.longitude)
                                aMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                                clickAdapter = true
                            }
                            click?.invoke(item.name)
                        }
                    }
                    setSelectedPositionNotify(adapterPosition)
                }
            }

            fun bind(any: Any, position: Int) {
                when (any) {
                    is PoiItem -> {
                        location.text = any.title
                        // Takes the distance from the POI result and divides it by 1000 for
                        // two-decimal kilometres, so 1234 becomes "距离1.23千米".
                        distance.text = "距离${String.format("%.2f", any.distance / 1000f)}千米"
                    }
                    is Tip -> {
                        location.text = any.district + any.name
                        // A tip's distance is the straight-line distance from the device's current
                        // location. It shows "距离未知" when either that location or the tip's point
                        // is missing.
                        val myLatLng = aMap.myLocation?.let { LatLng(it.latitude, it.longitude) }
                        distance.text = any.point?.let {
                            if (myLatLng == null) return@let null
                            val meter = AMapUtils.calculateLineDistance(myLatLng, LatLng(it.latitude, it.longitude))
                            "距离${String.format("%.2f", meter / 1000f)}千米"
                        } ?: "距离未知"
                    }
                }
                // The selected row gets a dark background with white text; all other rows get
                // white with grey text.
                itemView.setBackgroundColor(Color.parseColor(if (position == selectedPosition) "#2d2f33" else "#FFFFFF"))
                location.setTextColor(Color.parseColor(if (position == selectedPosition) "#FFFFFF" else "#8F8F8F"))
                distance.setTextColor(Color.parseColor(if (position == selectedPosition) "#FFFFFF" else "#8F8F8F"))
            }
        }
    }

    companion object {
        /**
         * The picked place comes back through onActivityResult under the "location" extra as a
         * Serializable model.
         */
        fun launch(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, MapLocationActivity::class.java), requestCode)
        }
    }
}
