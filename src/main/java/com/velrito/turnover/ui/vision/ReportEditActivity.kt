/*
 * Composes a complaint from text, an optional phone number and up to nine photos or videos, then
 * submits it. The image list holds PhotoModel entries followed by an IMAGE_ADD placeholder slot
 * while there is room: gallery picks are inserted before that slot, and the slot is dropped when
 * full and restored after a delete. On submit, the fields are validated, each local file is
 * uploaded one after another on an IO coroutine, and a ComplaintModel with the returned URLs is
 * posted. The result comes back on the main thread, and success finishes the screen with
 * RESULT_OK.
 */
package com.velrito.turnover.ui.vision

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isMobile
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.request.ComplaintModel
import com.velrito.turnover.network.http.submit
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.widget.SwipeConflictRecyclerView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReportEditActivity : BaseActivity() {

    /**
     * Passed to GalleryActivity and compared in onActivityResult, so results from other launches
     * are ignored.
     */
    private val requestCode = 0x02
    private lateinit var adapter: ImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reportedit)
        findViewById<TitleBar>(R.id.title_bar)
            .setLeftClickListener(View.OnClickListener { finish() })

        findViewById<EditText>(R.id.content_field)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // Shows the current length against 200; a null Editable counts as 0.
                    findViewById<TextView>(R.id.content_count)
                        .text = "${s?.length ?: 0}/200"
                }
            })

        findViewById<TurnoverButton>(R.id.btn_submit)
            .setOnClickListener(View.OnClickListener { submit() })

        adapter = ImageAdapter()
        // Starting with only the add slot keeps the rule that itemCount - 1 equals the number of
        // media items.
        adapter.add(IMAGE_ADD)
        findViewById<SwipeConflictRecyclerView>(R.id.image_list)
            .run {
                layoutManager = LinearLayoutManager(
                    this@ReportEditActivity, LinearLayoutManager.HORIZONTAL, false
                )
                itemAnimator = null
                adapter = this@ReportEditActivity.adapter
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (this.requestCode != requestCode) return
        if (resultCode != Activity.RESULT_OK || data == null) return
        data.getStringArrayExtra("TAG_SELECT_MODEL")?.let {
            // Inserts before the trailing add slot; e.g. 2 photos plus the slot (3 items) and 4
            // picks go in at index 2, giving 7 items.
            adapter.addAll(adapter.itemCount - 1, it.map { path ->
                PhotoModel(path, path.isVideo())
            }.toList())
            // More than 9 items means 9 media plus the slot, so the slot is removed; otherwise the
            // slot is redrawn so its "(n/9)" text updates.
            if (adapter.itemCount > 9) adapter.remove(adapter.itemCount - 1)
            else adapter.notifyItemChanged(adapter.itemCount - 1)
        }
    }

    private fun callPhotoSelector() {
        // Remaining room is 9 minus the media count; e.g. 3 photos plus the slot (4 items) gives
        // 6. A full list passes 0.
        val count = 10 - adapter.itemCount
        GalleryActivity.launch(
            this,
            requestCode,
            if (adapter.itemCount > 9) 0 else count,
            0,
        )
    }

    private fun callPhotoRemove(position: Int) {
        // Only media items show a delete button, so this never removes the add slot itself.
        adapter.remove(position)
        // Restore the add slot once the list is no longer full
        if (adapter.getItem(adapter.itemCount - 1) is PhotoModel)
            adapter.add(IMAGE_ADD)
        else adapter.notifyItemChanged(adapter.itemCount - 1)
    }

    private fun submit() {
        // Runs on the main thread, because sendComplaint posts its completion through
        // DispatchQueue.main.
        sendComplaint { success, err ->
            if (success) {
                toast("发送成功")
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                toast(err ?: "发送失败")
            }
        }
    }

    /**
     * Validation failures toast and return before showLoading, so no upload or request starts.
     */
    private fun sendComplaint(completion: (Boolean, String?) -> Unit) {
        val content = findViewById<EditText>(R.id.content_field)
            .text.toString().trim()
        if (content.isEmpty()) {
            toast("投诉内容不能为空")
            return
        }
        val contact = findViewById<EditText>(R.id.phone_field)
            .text.trim().toString()
        // The contact is optional and is checked with isMobile only when something was typed.
        if (contact.isNotEmpty() && !contact.isMobile()) {
            toast("手机号有误")
            return
        }
        showLoading()
        uploadImages { images ->

            val complaint = ComplaintModel().also {
                // The defaults 7 and 0 apply when the screen is started without these extras.
                it.type = intent.getIntExtra(EXTRA_COMPLAINT_TYPE, 7)
                it.targetType = intent.getIntExtra(EXTRA_TARGET_TYPE, 0)
                it.target = intent.getStringExtra(EXTRA_TARGET) ?: ""
                it.images = images
                it.content = content
                it.contact = contact
            }

            // Builds and sends the complaint on the IO coroutine thread that uploadImages calls
            // back on.
            ApiHelper.INSTANCE.submit(complaint) { result, err ->
                dismissLoading()
                // err is forwarded even on success, but submit ignores it in that case.
                val success = result == ApiResult.SUCCESSFUL
                DispatchQueue.main.post {
                    completion.invoke(success, err)
                }
            }
        }
    }

    private fun uploadImages(function: (List<String>) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            // filterIsInstance skips the IMAGE_ADD string; a PhotoModel whose data is null becomes
            // an empty path.
            val sources = adapter.getItems().filterIsInstance<PhotoModel>().map { it.data ?: "" }
            val uploads = arrayListOf<String>()
            sources.forEach {
                // Paths for which hasFile is false are skipped and add nothing to the uploaded
                // list.
                if (it.hasFile()) {
                    // Uploads run one at a time; wait for each callback before the next
                    val latch = CountDownLatch(1)
                    // A result without a downloadUrl is dropped, so the list may hold fewer URLs
                    // than the selected media.
                    MediaUploader.INSTANCE.uploadMedia(File(it), null) { result, _ ->
                        result?.downloadUrl?.let { path ->
                            uploads.add(path)
                        }
                        latch.countDown()
                    }
                    try {
                        // If the wait is interrupted, the exception is swallowed and the loop
                        // moves on to the next file.
                        latch.await()
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Invoked on the IO thread with only the URLs that uploaded successfully, in selection
            // order.
            function.invoke(uploads)
        }
    }

    /**
     * Items are either PhotoModel values or the IMAGE_ADD string; bind chooses the layout by type.
     */
    inner class ImageAdapter : BaseAdapter<Any, ImageAdapter.ImageHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image_complaint, parent, false)
            return ImageHolder(view)
        }

        override fun onBindViewHolder(holder: ImageHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.image)
            val delete: ImageView = itemView.findViewById(R.id.delete)
            val add: TextView = itemView.findViewById(R.id.add)
            init {
                delete.setOnClickListener {
                    // adapterPosition reflects the holder's current place after earlier inserts
                    // and removals.
                    callPhotoRemove(adapterPosition)
                }
                add.setOnClickListener {
                    callPhotoSelector()
                }
            }

            /**
             * The same layout serves both item kinds, so each branch sets all three views'
             * visibility, which keeps recycled holders correct.
             */
            fun bind(data: Any) {
                if (data is PhotoModel) {
                    image.visibility = View.VISIBLE
                    delete.visibility = View.VISIBLE
                    add.visibility = View.GONE
                    image.loadImageForGrid(data.data)
                } else {
                    image.visibility = View.GONE
                    delete.visibility = View.GONE
                    add.visibility = View.VISIBLE
                    // Because the slot is last, itemCount - 1 is the media count; e.g. 3 photos
                    // shows "(3/9)".
                    add.text = "(${itemCount - 1}/9)"
                }
            }
        }
    }

    companion object {
        private const val IMAGE_ADD = "IMAGE_ADD"
        private const val EXTRA_TARGET = "extra_target"
        private const val EXTRA_TARGET_TYPE = "extra_target_type"
        private const val EXTRA_COMPLAINT_TYPE = "extra_complaint_type"
        private const val EVENT_IMAGE_COMPLAINT = "event_image_complaint"

        /**
         * The caller receives RESULT_OK for requestCode only after a successful submission; back
         * or title-bar exit sends no result.
         */
        fun launch(
            context: Activity,
            target: String,
            targetType: Int,
            type: Int,
            requestCode: Int,
        ) {
            val intent = Intent(context, ReportEditActivity::class.java)
            intent.putExtra(EXTRA_TARGET, target)
            intent.putExtra(EXTRA_TARGET_TYPE, targetType)
            intent.putExtra(EXTRA_COMPLAINT_TYPE, type)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
