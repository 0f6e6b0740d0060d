/*
 * A full-screen pager that previews media with shared-element enter and exit animations run by
 * share_layout. launch() puts the shared-element transfer, an item key (itemId and item), a source
 * id and a type into the intent. onCreate restores these from saved state or the intent, then
 * fills SharedPreviewAdapter according to type: a stored moment, the messages of a conversation,
 * or one message decoded from JSON. Each page gets a transition name in adapter.transitionNames,
 * added in step with the adapter's items, and setCurrentItem searches those names for itemId_item
 * to open the pager on the tapped media.
 */
package com.velrito.turnover.ui.gallery

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.util.Pair
import androidx.viewpager2.widget.ViewPager2
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.margin
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import kotlinx.android.synthetic.main.activity_shared_preview.*

class SharedPreviewActivity : BaseActivity() {

    companion object {
        const val TAG_TYPE_MOMENT = "TAG_TYPE_MOMENT"
        const val TAG_TYPE_MESSAGE = "TAG_TYPE_MESSAGE"
        const val TAG_TYPE_MESSAGE_HISTORY = "TAG_TYPE_MESSAGE_HISTORY"
        const val TAG_TYPE_MESSAGE_RECORD = "TAG_TYPE_MESSAGE_RECORD"
        private const val TAG_SHARE = "TAG_SHARE"
        private const val TAG_ITEM_ID = "TAG_POSITION"
        private const val TAG_ITEM = "TAG_ITEM"
        private const val TAG_ID = "TAG_ID"
        private const val TAG_TYPE = "TAG_TYPE"

        /**
         * The default window animation is turned off with overridePendingTransition(0, 0), so only
         * share_layout's animation is seen. For TAG_TYPE_MESSAGE_RECORD, itemId carries the
         * message as JSON.
         */
        fun launch(context: Activity, itemId: String, item: Int, id: String, type: String, vararg pairs: Pair<View, String>) {
            val mIntent = Intent(context, SharedPreviewActivity::class.java)
            mIntent.putExtra(TAG_SHARE, TurnoverSharedElement.CREATOR.exchangeTransfer(*pairs))
            mIntent.putExtra(TAG_ITEM_ID, itemId)
            mIntent.putExtra(TAG_ITEM, item)
            mIntent.putExtra(TAG_ID, id)
            mIntent.putExtra(TAG_TYPE, type)
            context.startActivity(mIntent)
            context.overridePendingTransition(0, 0)
        }
    }


    var selectPosition: Int = 0
    val adapter: SharedPreviewAdapter by lazy {
        SharedPreviewAdapter(supportFragmentManager, lifecycle)
    }
    private var urls: ArrayList<TurnoverSharedElement>? = null
    private var itemId: String = ""
    private var item: Int = 0
    private var id: String = ""
    private var type: String = ""

    // Saved state is used ahead of the intent, so a recreated activity keeps its arguments;
    // missing strings become empty and item becomes 0. share_layout receives the shared elements
    // only when the list exists, and the layout's alpha then follows the transition progress.
    private fun getArgument(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            urls = savedInstanceState.getParcelableArrayList(TAG_SHARE)
            itemId = savedInstanceState.getString(TAG_ITEM_ID) ?: ""
            item = savedInstanceState.getInt(TAG_ITEM, 0)
            id = savedInstanceState.getString(TAG_ID) ?: ""
            type = savedInstanceState.getString(TAG_TYPE) ?: ""
        } else {
            urls = intent.getParcelableArrayListExtra(TAG_SHARE)
            itemId = intent.getStringExtra(TAG_ITEM_ID) ?: ""
            item = intent.getIntExtra(TAG_ITEM, 0)
            id = intent.getStringExtra(TAG_ID) ?: ""
            type = intent.getStringExtra(TAG_TYPE) ?: ""
        }
        urls?.let {
            share_layout.setSharedElement(it)
            share_layout.progressCallback = {
                share_layout.alpha = it
            }
        }
    }

    // Writes the same keys that getArgument reads, so a recreated activity takes the
    // savedInstanceState branch.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(TAG_SHARE, urls)
        outState.putString(TAG_ITEM_ID, itemId)
        outState.putInt(TAG_ITEM, item)
        outState.putString(TAG_ID, id)
        outState.putString(TAG_TYPE, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_preview)
        // On API 23 and above the content runs full screen, so the back button is moved down by
        // the status bar height to stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            iv_back.margin(top = statusBarHeight)
        }
        translucentNavigation()
        // getArgument must run after setContentView because it uses share_layout, and before
        // initEvent, which reads type, id, itemId and item.
        getArgument(savedInstanceState)
        this.initView()
        this.initEvent()
    }

    private fun initView() {
        view_pager.adapter = this.adapter
        // Keeps selectPosition and the one-based page counter in step as the user swipes.
        view_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectPosition = position
                setPageNum(position + 1)
            }
        })
        iv_back.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initEvent() {
        // An unknown type leaves the adapter empty and the pager unpositioned.
        when (type) {
            TAG_TYPE_MOMENT -> {
                val model = momentManager.getLocalMoment(id)
                if (model != null) {
                    when {
                        // A moment without contents shows its locals instead. Pages are named
                        // itemId_index, so launching with itemId m1 and item 2 finds m1_2 at page
                        // 2.
                        model.contents.isNullOrEmpty() -> {
                            if (model.locals != null) {
                                this.adapter.reset(model.locals!!)
                                model.locals?.forEachIndexed { index, _ ->
                                    this.adapter.transitionNames.add(itemId + "_" + index)
                                }
                            }
                        }
                        else -> {
                            if (model.contents != null) {
                                this.adapter.reset(model.contents!!)
                                model.contents?.forEachIndexed { index, _ ->
                                    this.adapter.transitionNames.add(itemId + "_" + index)
                                }
                            }
                        }
                    }
                    this.setCurrentItem()
                }
            }
            TAG_TYPE_MESSAGE -> {
                // Loads the conversation's messages of types 1, 2 and 8, passing the current time
                // and Int.MAX_VALUE; dealMessageModel turns these into pages.
                val types = listOf(1, 2, 8)
                val localMessages = messageManager.getNormalMessages(id, System.currentTimeMillis(), Int.MAX_VALUE, types)
                this.adapter.clear()
                this.adapter.transitionNames.clear()
                localMessages.forEach { message ->
                    this.dealMessageModel(message)
                }
                this.setCurrentItem()
            }
            // Same as TAG_TYPE_MESSAGE, except that pages are named by position, so here itemId is
            // a page index and item is 0; for example, the third page is found as 2_0.
            TAG_TYPE_MESSAGE_HISTORY -> {
                val types = listOf(1, 2, 8)
                val localMessages = messageManager.getNormalMessages(id, System.currentTimeMillis(), Int.MAX_VALUE, types)
                this.adapter.clear()
                this.adapter.transitionNames.clear()
                localMessages.forEach { message ->
                    this.dealMessageModel(message, true)
                }
                this.setCurrentItem()
            }
            TAG_TYPE_MESSAGE_RECORD -> {
                // Shows the single message decoded from itemId, and nothing at all if it fails to
                // decode.
                val model = itemId.fromJson(MessageModel::class.java)
                if (model != null) {
                    this.adapter.clear()
                    this.adapter.transitionNames.clear()
                    this.dealMessageModel(model)
                    this.setCurrentItem()
                }
            }
        }
    }

    // Adds each page of one message together with one transition name for it, which keeps
    // transitionNames aligned with adapter positions; types other than 1, 2 and 8 add nothing.
    // Names are messageId_index, or, with byPosition, the new page's index read from itemCount
    // after the add, followed by _0. A message a with three images gives a_0, a_1 and a_2; by
    // position, with four pages already present, it gives 4_0, 5_0 and 6_0.
    private fun dealMessageModel(model: MessageModel, byPosition: Boolean = false) {
        when (model.type) {
            1 -> {
                this.adapter.add(model)
                this.adapter.transitionNames.add(if (byPosition) "${this.adapter.itemCount - 1}_0" else "${model.id}_0")
            }
            2 -> {
                this.adapter.add(model)
                this.adapter.transitionNames.add(if (byPosition) "${this.adapter.itemCount - 1}_0" else "${model.id}_0")
            }
            8 -> {
                val group = model.media.imageGroup
                // Uses the group's images when there are any; otherwise it uses localImages, and a
                // null list adds no pages.
                if (model.type >= 2 && group.images.isNotEmpty()) {
                    group.images.forEachIndexed { index, image ->
                        this.adapter.add(image)
                        this.adapter.transitionNames.add(if (byPosition) "${this.adapter.itemCount - 1}_0" else "${model.id}_$index")
                    }
                } else {
                    group.localImages?.forEachIndexed { index, image ->
                        this.adapter.add(image)
                        this.adapter.transitionNames.add(if (byPosition) "${this.adapter.itemCount - 1}_0" else "${model.id}_$index")
                    }
                }
            }
        }
    }

    // With names [x_0, y_0, y_1], itemId y and item 1, the position is 2, the counter reads 3/3,
    // and the pager jumps there without a smooth scroll.
    private fun setCurrentItem() {
        val position = this.adapter.transitionNames.indexOf(itemId + "_" + item)
        this.selectPosition = position
        setPageNum(position + 1)
        view_pager.setCurrentItem(position, false)
    }

    // super is not called, so the activity does not finish here; each SharedPreviewBaseFragment
    // page handles back itself, and startExit does the finishing.
    override fun onBackPressed() {
        supportFragmentManager.fragments.forEach {
            if (it is SharedPreviewBaseFragment) {
                it.backPressed()
            }
        }
    }

    // When share_layout exists, the activity finishes only after its exit animation on view ends;
    // the window transition is then suppressed and complete runs. Otherwise it finishes at once.
    fun startExit(view: View, complete: (() -> Unit)? = null) {
        if (share_layout != null) {
            share_layout.startExit(view) {
                this.finish()
                this.overridePendingTransition(0, 0)
                complete?.invoke()
            }
        } else {
            this.finish()
            complete?.invoke()
        }
    }

    // Returns share_layout's result, or null when the layout is absent.
    fun startEnter(view: View, complete: (() -> Unit)? = null): Boolean? {
        if (share_layout != null) {
            return share_layout.startEnter(view, complete = complete)
        }
        return null
    }

    // The caller passes a one-based page, so with seven items the third page reads 3/7.
    private fun setPageNum(position: Int) {
        tv_num.text = "$position/${this.adapter.itemCount}"
    }

}
