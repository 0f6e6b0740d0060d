/*
 * Lists one session's media messages in a four-column grid grouped under full-width date header
 * Strings, and opens a shared-element preview when a tile is tapped. onCreate restores the session
 * id, wires the adapter and grid, loads all data once through loadDataSource, then registers with
 * EventBus until onDestroy. The adapter holds a mixed list of header Strings and media items.
 * goPreview and clickDateNum therefore turn adapter positions into media indexes by subtracting
 * the headers at or before them.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.getDataFormatYYMM
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupHistoryMediaAdapter
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import kotlinx.android.synthetic.main.activity_chat_history_media.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatHistoryMediaActivity : BaseActivity() {
    companion object {
        private const val EXTRA_SESSION_ID = "session_id"

        /**
         * Callers pass the session whose media is shown, and onCreate reads it back under the same
         * extra key.
         */
        fun launch(context: Activity, sessionId: String) {
            val intent = Intent(context, ChatHistoryMediaActivity::class.java)
            intent.putExtra(EXTRA_SESSION_ID, sessionId)
            context.startActivity(intent)
        }
    }

    lateinit var sessionId: String
    private lateinit var adapter: GroupHistoryMediaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_history_media)
        // Saved instance state wins over the launching intent, matching what onSaveInstanceState
        // writes; if neither holds the id it falls back to an empty string rather than null.
        sessionId = (if (savedInstanceState != null) savedInstanceState.getString(EXTRA_SESSION_ID) else intent.getStringExtra(EXTRA_SESSION_ID)) ?: ""
        title_bar.setLeftClickListener { finish() }
        // The click callback receives an adapter position that still counts header rows.
        adapter = GroupHistoryMediaAdapter {
            goPreview(it)
        }
        list.adapter = adapter
        list.layoutManager = GridLayoutManager(this, 4).apply {
            // date headers take the whole row
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (adapter.getItem(position) is String) spanCount else 1
                }
            }
        }
        // Data is loaded here and nowhere else, so the grid is filled once per activity instance.
        loadDataSource()
        EventBus.getDefault().register(this)
    }

    private fun goPreview(position: Int) {
        // Drops the headers to get a media index; e.g. items [header, m, m, header, m] and a tap
        // at 4 give 4 - 2 = 2.
        val clickPos = position - clickDateNum(position)
        val urls = mutableListOf<Pair<View, String>>()
        // Only attached children are visited, so only on-screen tiles get transition names and
        // take part in the shared-element transition.
        list.children.forEach {
            when (val temp = list.findContainingViewHolder(it)) {
                is GroupHistoryMediaAdapter.ImageOrVideoViewHolder -> {
                    // Each name uses the same header-free index as clickPos, plus a fixed _0
                    // suffix.
                    val sName = "${temp.adapterPosition - clickDateNum(temp.adapterPosition)}_${0}"
                    ViewCompat.setTransitionName(temp.image, sName)
                    urls.add(Pair(temp.image, sName))
                }
            }
        }
        SharedPreviewActivity.launch(this, "${clickPos}", 0, sessionId, "TAG_TYPE_MESSAGE_HISTORY", *urls.toTypedArray())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SESSION_ID, sessionId)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun loadDataSource() {
        // Fetches the session's messages of types 1, 2 and 8 sent up to now, with
        // Integer.MAX_VALUE as the count so none are cut off.
        val mediaList = messageManager.getNormalMessages(
            sessionId,
            System.currentTimeMillis(),
            Integer.MAX_VALUE,
            listOf(1, 2, 8)
        )
        val dataSource = mutableListOf<Any>()
        var lastDate = ""
        mediaList.forEach {
            val yyMMDate = it.sendTime.getDataFormatYYMM()
            // A header String is added before the first message and whenever the formatted date
            // differs from the previous message's, so headers group consecutive messages only.
            if (lastDate != yyMMDate) {
                lastDate = yyMMDate
                dataSource.add(yyMMDate)
            }

            // Type 8 messages are flattened into their single images: imageGroup.images when
            // status is at least 2 and that list is non-empty, else localImages. A null
            // localImages adds nothing, though a header may already have been added for it.
            if (it.type == 8) {
                val imageGroup = it.media.imageGroup
                if (it.status >= 2 && imageGroup.images.isNotEmpty()) {
                    dataSource.addAll(imageGroup.images)
                } else {
                    val localImages = imageGroup.localImages
                    if (null != localImages) {
                        dataSource.addAll(localImages)
                    }
                }
            } else {
                dataSource.add(it)
            }
        }
        // After the items are added, the list and the empty view swap visibility on whether any
        // item exists.
        adapter.addAll(dataSource)
        list.visibility = if (adapter.itemCount == 0) View.GONE else View.VISIBLE
        empty_layout.visibility = if (adapter.itemCount != 0) View.GONE else View.VISIBLE
    }

    // number of date headers at or before the given position
    fun clickDateNum(position: Int): Int {
        var num = 0
        // Each call scans the whole list and compares indexOf, the first index equal to the item,
        // against position; goPreview calls this once per visible tile.
        adapter.getItems().forEach {
            if (adapter.getItems().indexOf(it) <= position && it is String) {
                num++
            }
        }
        return num
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
    }
}
