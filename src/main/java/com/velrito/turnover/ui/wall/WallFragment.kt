/*
 * Shows a photo wall of moments that the user can filter by gender, friendship and school tags.
 * The filter choices and up to 30 wall items are kept per account in MMKV, so a cached wall shows
 * at once before the first network refresh. A refresh or a scroll to the bottom turns the tag
 * state into a PhotoWallParameter and calls momentManager.getPhotoWall. handlePhotoWall then adds
 * the new page to originMoments and splices recommended moments in at the positions the server
 * gave. WallAdapter is reset with the whole merged list each time, and a chain of guide overlays
 * runs once over the tags, the first wall item and then MainActivity.
 */
package com.velrito.turnover.ui.wall

import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.hubert.guide.core.Controller
import com.google.gson.reflect.TypeToken
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImageWithImageSize
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.moment.getPhotoWall
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.network.http.request.PhotoWallParameter
import com.velrito.turnover.network.http.response.GetPhotoWallResultModel
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverTextView
import com.velrito.turnover.widget.guide.guideManager
import com.velrito.turnover.widget.swiperefresh.CustomSwipeRefreshLayout
import com.tencent.mmkv.MMKV

class WallFragment : BaseFragment() {

    companion object {
        fun newInstance(): WallFragment {
            return WallFragment()
        }

        const val TAG = "WallFragment"
    }

    // 新手引导
    internal var guideController: Controller? = null


    /**
     * Opened in init with the current account's phone as the MMKV id, so filters and cache are
     * kept per account. If there is no account, the id "error" is used instead.
     */
    private val mmkv: MMKV

    /**
     * Set while a page load is running, so that repeated idle-at-bottom scroll events do not start
     * overlapping loadMore calls.
     */
    private var isLoading = false

    /**
     * -1 means no gender tag is selected; 1 and 2 match tag positions 0 and 1.
     */
    private var gender: Int
        get() = mmkv.decodeInt("PhotoWallViewModel/gender", -1)
        set(value) = mmkv.encode("PhotoWallViewModel/gender", value)

    /**
     * -1 means no friend tag is selected; 0 matches tag position 2 and 1 matches position 3.
     */
    private var friend: Int
        get() = mmkv.decodeInt("PhotoWallViewModel/friend", -1)
        set(value) = mmkv.encode("PhotoWallViewModel/friend", value)

    // list index -> recommended moment inserted at that index
    private val recommendDic = HashMap<Int, MomentModel>()

    /**
     * Server moments only, in load order and without recommendations; its last createdTime is the
     * paging timestamp for loadMore.
     */
    private val originMoments = ArrayList<MomentModel>()

    /**
     * Lazy, so the cache is decoded only when loadEnter first needs it.
     */
    private val dataArray: ArrayList<MomentModel> by lazy { readCache() }

    init {
        val id = accountManager.currentAccount?.phone ?: "error"
        mmkv = MMKV.mmkvWithID(id)
    }

    private lateinit var tagAdapter: TagAdapter
    private lateinit var wallAdapter: WallAdapter
    /**
     * Lazy because requireContext() only works once the fragment is attached.
     */
    private val layoutManager by lazy { WallLayoutManager(requireContext()) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after every tag click: it saves the new filter state to MMKV and then reloads the
        // wall from scratch.
        tagAdapter = TagAdapter {
            gender = tagAdapter.gender
            friend = tagAdapter.friend
            writeSchools(tagAdapter.schools)
            loadRefresh()
        }

        // Restores the saved filters before any tag is bound, so the selection survives restarts.
        tagAdapter.gender = gender
        tagAdapter.friend = friend
        tagAdapter.schools = readSchools()

        wallAdapter = WallAdapter { moment ->
            OtherWorldActivity.launch(requireContext(), moment.user)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On API 23 and above the title bar gets top padding equal to the status bar height.
        if (Build.VERSION.SDK_INT >= 23) {
            requireView().findViewById<TitleBar>(R.id.title_bar).padding(top = view.context.statusBarHeight)
        }

        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                loadRefresh()
            }
        })

        requireView().findViewById<RecyclerView>(R.id.tag_list).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.tag_list).adapter = tagAdapter
        // The first four tags are fixed and their positions are fixed: 0 and 1 set gender, 2 and 3
        // set friend. Every tag from position 4 on is a school.
        tagAdapter.addAll(listOf("小哥哥", "小姐姐", "好友", "非好友"))
        // Schools are deduplicated by code, so an account with two student records at the same
        // school shows that school's tag only once.
        accountManager.currentAccount?.info?.students?.distinctBy { it.schoolCode }?.let {
            tagAdapter.addAll(it.map { it.schoolName })
        }

        requireView().findViewById<RecyclerView>(R.id.wall_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.wall_list).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.wall_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.wall_list).adapter = wallAdapter
        requireView().findViewById<RecyclerView>(R.id.wall_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A newState of 0 is RecyclerView's idle state; paging starts only when scrolling
                // has stopped at the bottom and no page or pull-to-refresh load is running.
                if (newState == 0 && layoutManager.isScrollBottom() && !isLoading) {
                    val isRefreshing = requireView().findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).isRefreshing
                    if (!isRefreshing) {
                        loadMore()
                    }
                }
            }
        })

        loadEnter()

        showGuide()
    }

    private fun checkEmpty() {
        if (wallAdapter.getItemCount() <= 0) {
            requireView().findViewById<TextView>(R.id.empty).visible()
        } else {
            requireView().findViewById<TextView>(R.id.empty).gone()
        }

    }

    /**
     * Shows the cached wall at once, then asks for fresh data. The seeded originMoments is cleared
     * again by the refresh, so the cache only fills the screen while the request is in flight.
     */
    private fun loadEnter() {

        originMoments.addAll(dataArray)
        wallAdapter.addAll(dataArray)

        checkEmpty()

        loadRefresh()
    }


    private fun loadRefresh() {
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).setRefreshing(true)
        getMoments(true) { _, data ->
            if (view == null) return@getMoments
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).setRefreshing(false)
            // A failed refresh with no data leaves the wall empty.
            wallAdapter.reset(data ?: emptyList())
            checkEmpty()
        }
    }

    private fun loadMore() {
        isLoading = true
        // isLoading is cleared whether or not the request worked. A null result keeps the current
        // list.
        getMoments(false) { _, data ->
            isLoading = false
            // The merged list always holds every loaded page plus the recommendations, so reset
            // replaces the list instead of appending to it.
            data?.let { wallAdapter.reset(it) }
            checkEmpty()
        }
    }

    /**
     * Turns the tag state into request filters. A null gender or isFriend is sent when that tag
     * group has nothing selected. For example, friend 0 becomes isFriend = true and friend 1
     * becomes false.
     */
    private fun getMoments(isRefresh: Boolean, count: Int = 20, completion: (success: Boolean, data: List<MomentModel>?) -> Unit) {
        val gender = when (tagAdapter.gender) {
            1 -> 1
            2 -> 2
            else -> null
        }
        val friend = when (tagAdapter.friend) {
            0 -> true
            1 -> false
            else -> null
        }
        // Maps the selected school names back to their codes through the account's student
        // records. If the account has no students, or the result is not an ArrayList, null is
        // sent.
        val schools = accountManager.currentAccount?.info?.students?.filter { tagAdapter.schools.contains(it.schoolName) }?.map { it.schoolCode } as? ArrayList<String>

        if (isRefresh) {
            originMoments.clear()
        }

        // On refresh originMoments has just been cleared, so the timestamp is 0 and after is true.
        // When paging, it is the createdTime of the last moment loaded so far.
        val loadTime: Long = originMoments.lastOrNull()?.createdTime ?: 0
        val parameter = PhotoWallParameter(limit = count, after = isRefresh, timestamp = loadTime, gender = gender, isFriend = friend, schools = schools)
        momentManager.getPhotoWall(parameter) { success, data ->
            val momentModels = if (data != null) handlePhotoWall(data, isRefresh) else null
            completion(success, momentModels)
        }

    }

    /**
     * Builds the list that is shown. On refresh it also works out again where recommendations go,
     * and paging reuses those slots so they stay in place.
     */
    private fun handlePhotoWall(data: GetPhotoWallResultModel, isRefresh: Boolean): List<MomentModel> {
        if (isRefresh) {
            recommendDic.clear()
            // Only positions flagged true take a recommendation. They are paired in order with
            // deduplicated recommends until those run out. For example, positions [3, 8, 12] with
            // recommends [A, B] give {3: A, 8: B}, and 12 gets nothing.
            val positions = data.positions?.filter { it.value }?.map { it.position.toInt() } ?: emptyList()
            val recommends = data.recommends?.distinctBy { it.remoteId }?.toMutableList() ?: mutableListOf()
            positions.forEach {
                recommends.firstOrNull()?.let { value ->
                    recommendDic[it] = value
                    recommends.removeAt(0)
                } ?: return@forEach
            }
        }

        if (isRefresh) {
            originMoments.clear()
        }
        data.moments?.let {
            originMoments.addAll(it)
        }

        // Each insertion shifts the later items by one, and keys are applied in HashMap iteration
        // order. A slot is used only when the list is already longer than its index: with 5
        // moments, key 3 inserts at index 3, but key 5 is skipped.
        val ret = ArrayList(originMoments)
        recommendDic.forEach {
            if (ret.size > it.key) {
                ret.add(it.key, it.value)
            }
        }

        // Only a refresh result is cached, so the cache always holds the first 30 items of a first
        // page, including recommendations.
        if (isRefresh) {
            writeCache(ret)
        }

        return ret
    }

    private fun readCache(): ArrayList<MomentModel> {
        // A missing key gives an empty list, so a first launch shows the empty state until the
        // refresh finishes.
        return mmkv.decodeString("PhotoWallViewModel/cache")?.let { it.fromJson(object : TypeToken<ArrayList<MomentModel>>() {}) } ?: ArrayList()
    }

    private fun writeCache(models: List<MomentModel>) {
        val model = models.take(30)
        mmkv.encode("PhotoWallViewModel/cache", model.toJson())
    }

    private fun readSchools(): ArrayList<String> {
        return mmkv.decodeString("PhotoWallViewModel/schools")?.let { it.fromJson(object : TypeToken<ArrayList<String>>() {}) } ?: ArrayList()
    }

    private fun writeSchools(models: List<String>) {
        mmkv.encode("PhotoWallViewModel/schools", models.toJson())
    }

    /**
     * Runs once per install, as checkHasShowWallGuide decides. Each step starts only after the
     * previous overlay's callback, so the order is tag guide, then first-item guide, then
     * MainActivity's message guide.
     */
    private fun showGuide() {
        if (guideManager.checkHasShowWallGuide()) {
            return
        }
        // Posted so that the tag list and title bar have been laid out and their bounds can be
        // read.
        requireView().findViewById<RecyclerView>(R.id.tag_list).post {
            if (tagAdapter.itemCount < 4) {
                return@post
            }
            // The highlight spans the title bar with 5dp inset on both sides. Its top is the
            // status bar height on API 23 and above, otherwise the title bar's own top.
            val top = if (Build.VERSION.SDK_INT >= 23) {
                requireContext().statusBarHeight
            } else {
                requireView().findViewById<TitleBar>(R.id.title_bar).top
            }
            val rectF = RectF(requireContext().dip(5).toFloat(), top.toFloat(),
                requireView().findViewById<TitleBar>(R.id.title_bar).right - requireContext().dip(5).toFloat(),
                requireView().findViewById<TitleBar>(R.id.title_bar).bottom.toFloat()
            )
            guideController = guideManager.showWallTagGuide(this, rectF, callback = {
                requireView().findViewById<RecyclerView>(R.id.wall_list).post{
                    if (wallAdapter.itemCount > 0) {
                        // The first child currently laid out in the wall list anchors the item
                        // guide; the step is skipped if the wall has no items.
                        val childAt = requireView().findViewById<RecyclerView>(R.id.wall_list).getChildAt(0)
                        guideController = guideManager.showWallItemGuide(this, childAt, callback = {
                            (activity as? MainActivity)?.showClickMessageGuide()
                        })
                    }
                }
            })
        }
    }

    /**
     * Returns true only while a guide overlay is on screen.
     */
    fun onBackPress(): Boolean {
        return guideController?.isShowing() == true
    }

    // --------------- TagAdapter
    internal inner class TagAdapter(val checkChanged: (() -> Unit)?) : BaseAdapter<String, TagAdapter.ViewHolder>() {

        /**
         * These mirror the fragment's persisted gender, friend and school values. They are the
         * state that getMoments reads and that bind uses to draw the selection.
         */
        var gender = -1
        var friend = -1
        var schools = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_wall_tag))
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position)


        internal inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            private val topTag: TurnoverTextView = itemView.findViewById(R.id.textview)

            init {
                // A tap on a selected tag clears it (-1, or removes the school), and a tap on an
                // unselected one sets it. Gender and friend each have one field, so choosing
                // position 1 while 0 is selected replaces gender 1 with 2.
                topTag.setOnClickListener { v ->
                    // 如果未登录，先登录
                    if (!v.context.checkAuth()) {
                        return@setOnClickListener
                    }

                    this.doWithPosition { position ->
                        when (position) {
                            0 -> this@TagAdapter.gender = if (v.isSelected) {
                                -1
                            } else {
                                1
                            }
                            1 -> this@TagAdapter.gender = if (v.isSelected) {
                                -1
                            } else {
                                2
                            }
                            2 -> this@TagAdapter.friend = if (v.isSelected) {
                                -1
                            } else {
                                0
                            }
                            3 -> this@TagAdapter.friend = if (v.isSelected) {
                                -1
                            } else {
                                1
                            }
                            else -> {
                                if (v.isSelected) {
                                    this@TagAdapter.schools.remove(getItem(position))
                                } else {
                                    this@TagAdapter.schools.add(getItem(position))
                                }
                            }
                        }
                        checkChanged?.invoke()
                        // Rebinds every tag, so the other tag in a gender or friend pair shows as
                        // deselected when one replaces it.
                        notifyDataSetChanged()
                    }
                }
            }

            fun bind(position: Int) {
                topTag.text = getItem(position)

                val big = 0f + topTag.dip(10)
                val small = 0f + topTag.dip(8)
                val tiny = 0f + topTag.dip(2)

                // Within each pair (0/1 and 2/3) the two tags get one tiny corner in different
                // places. The second tag of each pair also gets an end margin that separates it
                // from the next group. School tags have even, small corners.
                when (position) {
                    0 -> {
                        topTag.isSelected = gender == 1
                        topTag.setTTCornerRadius(big, big, big, tiny)
                    }
                    1 -> {
                        topTag.isSelected = gender == 2
                        topTag.setTTCornerRadius(big, big, tiny, big)
                        (topTag.layoutParams as ConstraintLayout.LayoutParams).marginEnd = small.toInt()
                    }
                    2 -> {
                        topTag.isSelected = friend == 0
                        topTag.setTTCornerRadius(big, big, big, tiny)
                    }
                    3 -> {
                        topTag.isSelected = friend == 1
                        topTag.setTTCornerRadius(big, big, tiny, big)
                        (topTag.layoutParams as ConstraintLayout.LayoutParams).marginEnd = small.toInt()
                    }
                    else -> {
                        topTag.isSelected = schools.contains(getItem(position))
                        topTag.setTTCornerRadius(small, small, small, small)
                    }
                }
            }

        }

    }



    // --------------- WallAdapter
    internal inner class WallAdapter(val clickItem: ((MomentModel) -> Unit)? = null) : BaseAdapter<MomentModel, WallAdapter.ViewHolder>() {

        private val TYPE_BIG = 1
        private val TYPE_SMALL = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallAdapter.ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_wall_moment))
        }

        override fun onBindViewHolder(holder: WallAdapter.ViewHolder, position: Int) = holder.bind(getItem(position))

        override fun getItemViewType(position: Int): Int {
            // Positions 0, 9, 18 and so on report TYPE_BIG and all others TYPE_SMALL. Both types
            // inflate the same layout, so only code that reads getItemViewType sees the
            // difference.
            return if (position % 9 == 0) TYPE_BIG else TYPE_SMALL
        }


        internal inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            private val image: ImageView = itemView.findViewById(R.id.image)
            private val play: ImageView = itemView.findViewById(R.id.play)

            fun bind(record: MomentModel) {
                // The first network content is preferred. The first local content's cover is used
                // only when there is no network content.
                val contentWithNet = record.contents?.getOrNull(0)
                val contentWithLocal = record.locals?.getOrNull(0)

                // Returns before any image is loaded if the holder has no position yet.
                if (layoutPosition == RecyclerView.NO_POSITION || adapterPosition == RecyclerView.NO_POSITION) {
                    return
                }
                val width = itemView.width
                Log.e("test--", "error is ${width}--- ${itemView.height}")

                if (contentWithNet != null) {
                    when {
                        // Type 2 loads the image only when it is non-null, type 1 adds "_1x" to
                        // the image path, and every other type loads the image as is.
                        contentWithNet.type == 2 -> {
                            contentWithNet.image?.let {
                                image.loadImageWithImageSize(it)
                            }
                        }
                        contentWithNet.type == 1 -> {
                            image.loadImageWithImageSize(contentWithNet.image + "_1x")
                        }
                        else -> {
                            image.loadImageWithImageSize(contentWithNet.image!!)
                        }
                    }
                } else if (contentWithLocal != null) {
                    image.loadImageWithImageSize(contentWithLocal.coverPath)
                }

                // The play icon shows only for mediaType 3.
                play.visibility = if (record.mediaType == 3) View.VISIBLE else View.GONE

                // The listener is set again on every bind, so a recycled holder opens the moment
                // it is showing now.
                image.setOnClickListener {
                    this@WallAdapter.clickItem?.invoke(record)
                }
            }

        }

    }

}
