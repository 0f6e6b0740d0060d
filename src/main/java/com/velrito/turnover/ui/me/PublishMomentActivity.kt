/*
 * Builds and sends a moment made of up to nine images or a single video, an optional text and an
 * optional location. The grid's adapter holds media path strings and always ends with a
 * placeholder entry while there is room. Tapping the placeholder opens the gallery, and the
 * selected files come back through onActivityResult into onAddItem, which keeps the list rules.
 * sendMoment drops the placeholder, turns each path into a MediaModel on an IO coroutine and hands
 * the list to momentManager. The location chosen on the map screen is kept as the location view's
 * tag until sending.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.ui.map.MapLocationActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Listens for clicks on the title bar's left button, the location row and the send button, and
 * sends each one to the matching action.
 */
class PublishMomentActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_moment)
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(this)

        findViewById<TextView>(R.id.location).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.btn_send).setOnClickListener(this)

        adapter = MediaAdapter()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // The placeholder counts as one item, so the button turns on only when at least
                // one real media item is present. It is recomputed only when ranges are inserted
                // or removed, not when an item is replaced in place.
                findViewById<TurnoverButton>(R.id.btn_send).isEnabled = adapter.itemCount > 1
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                findViewById<TurnoverButton>(R.id.btn_send).isEnabled = adapter.itemCount > 1
            }
        })
        // A fixed three-column grid with scrolling turned off in both directions, so the list is
        // laid out in full inside the page.
        findViewById<RecyclerView>(R.id.media_list).layoutManager = object : GridLayoutManager(this, 3) {
            override fun canScrollVertically(): Boolean = false
            override fun canScrollHorizontally(): Boolean = false
        }
        // Without an animator, clearing and re-adding items for a video swap redraws at once.
        findViewById<RecyclerView>(R.id.media_list).itemAnimator = null
        findViewById<RecyclerView>(R.id.media_list).adapter = adapter
        // Seeds the list with only the add tile. Every later change keeps the placeholder last or
        // drops it once nine items fill the grid.
        adapter.add(MEDIA_PLACEHOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_LOCATION -> data?.apply {
                val model = getSerializableExtra("location") as MediaModel
                findViewById<TextView>(R.id.location).text = model.note
                // The model is stored as the tag so sendMoment can read it back. It stays null
                // until a location is picked.
                findViewById<TextView>(R.id.location).tag = model
            }
            REQUEST_CODE_PHOTO -> data?.apply {
                getStringArrayExtra("TAG_SELECT_MODEL")?.forEach {
                    // Paths whose file is missing are skipped.
                    if (it.hasFile()) {
                        onAddItem(it)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.location -> {
                MapLocationActivity.launch(this, REQUEST_CODE_LOCATION)
            }
            R.id.tb_left -> {
                finish()
            }
            R.id.btn_send -> {
                sendMoment()
            }
        }
    }

    ////////////////////////////// Media ////////////////////////////////////////

    private lateinit var adapter: MediaAdapter

    private fun sendMoment() {
        showLoading()
        GlobalScope.launch(Dispatchers.IO) {
            // Every entry except the add tile is sent.
            val items = adapter.getItems().filter {
                it != MEDIA_PLACEHOLDER
            }
            val locationModel = findViewById<TextView>(R.id.location).tag as? MediaModel
            val content = findViewById<EditText>(R.id.et_content).text?.trim()?.toString()
            val mediaItems = items.map {
                if (it.isVideo()) MediaFactory.createForVideo(it) else MediaFactory.createForImage(it)
            }
            val error = momentManager.sendMoment(ArrayList(mediaItems), locationModel, text = content)
            // The result is posted back to the main thread. On error it is shown as a toast. On
            // success an event is recorded through umengAgent and the screen closes.
            DispatchQueue.main.post {
                dismissLoading()
                if (error != null) {
                    toast(error)
                } else {
                    umengAgent.onEvent(this@PublishMomentActivity, "inner_num", "\u53d1\u52a8\u6001\u6761\u6570")
                    finish()
                }
            }
        }
    }

    private fun onAddItem(media: String) {
        // A video replaces everything, giving [video, placeholder].
        if (media.isVideo()) {
            adapter.clear()
            adapter.add(media)
            adapter.add(MEDIA_PLACEHOLDER)
            return
        }

        // An image added while a video is present also resets the list, giving [image,
        // placeholder].
        if (adapter.getItems().any { it.isVideo() }) {
            adapter.clear()
            adapter.add(media)
            adapter.add(MEDIA_PLACEHOLDER)
            return
        }

        // With eight media items plus the placeholder, itemCount is 9, so the ninth image
        // overwrites index 8, the placeholder. After that, more images keep overwriting that last
        // slot.
        if (adapter.itemCount > 8) {
            adapter.set(8, media)
            return
        }

        // The new item goes just before the trailing placeholder. For example, [a, P] becomes [a,
        // b, P].
        adapter.add(adapter.itemCount - 1, media)
    }

    inner class MediaAdapter : BaseAdapter<String, MediaAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_publish_moment))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val placeholder: View = itemView.findViewById(R.id.placeholder)
            private val add: View = itemView.findViewById(R.id.add)
            private val image: ImageView = itemView.findViewById(R.id.image)
            private val play: View = itemView.findViewById(R.id.play)
            private val delete: View = itemView.findViewById(R.id.delete)

            init {
                placeholder.setOnClickListener {
                    // The selection limit is 10 - itemCount. For example, [a, b, c, P] gives 6,
                    // which is the room left out of nine.
                    GalleryActivity.launch(this@PublishMomentActivity, REQUEST_CODE_PHOTO, 10 - itemCount, 1)
                }
                delete.setOnClickListener {
                    // Removes this row's item and restores the add tile if nine items had pushed
                    // it out.
                    doWithPosition {
                        remove(it)
                        if (!contains(MEDIA_PLACEHOLDER)) {
                            add(MEDIA_PLACEHOLDER)
                        }
                    }
                }
            }

            fun bind(media: String) {
                // The placeholder shows only the add tile. Real media shows a thumbnail and a
                // delete button, plus the play icon for videos.
                if (media == MEDIA_PLACEHOLDER) {
                    placeholder.isVisible = true
                    add.isVisible = true
                    image.isVisible = false
                    play.isVisible = false
                    delete.isVisible = false
                } else {
                    placeholder.isVisible = false
                    add.isVisible = false
                    image.isVisible = true
                    play.isVisible = media.isVideo()
                    delete.isVisible = true

                    image.loadImageForGrid(media)
                }
            }

        }
    }

    companion object {
        /**
         * A sentinel string stored among the real paths. Every check compares entries against this
         * exact value.
         */
        private const val MEDIA_PLACEHOLDER = "media_placeholder"
        private const val REQUEST_CODE_LOCATION = 200
        private const val REQUEST_CODE_PHOTO = 300
    }

}
