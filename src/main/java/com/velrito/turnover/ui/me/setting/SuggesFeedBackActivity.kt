/*
 * Runs a feedback screen where the user types a suggestion and attaches up to four gallery images,
 * then sends them. ImageAdapter keeps the attachments as path strings, with the sentinel
 * "image_path_placeholder" kept last as an add tile while there is room. On send, sendSuggest
 * checks the text and shows loading. uploadImages then uploads each file in turn on an IO
 * coroutine. The collected URLs go to ApiHelper with the text and the current account's phone, and
 * the outcome is posted to the main thread, where clickSend toasts and closes the screen on
 * success.
 */
package com.velrito.turnover.ui.me.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.request.FeedbackParameter
import com.velrito.turnover.network.http.submit
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 意见反馈页面
 */
class SuggesFeedBackActivity : BaseActivity() {
    companion object {
        /**
         * Request code given to GalleryActivity and matched again in onActivityResult.
         */
        private const val REQUEST_CODE_PHOTO = 300

        fun launch(context: Context) {
            val intent = Intent(context, SuggesFeedBackActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Holds image paths plus the sentinel; assigned in onCreate before any listener can reach it.
     */
    private lateinit var mAdapter: ImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sugges_feed_back)

        mAdapter = ImageAdapter()
        findViewById<RecyclerView>(R.id.screenshot_list).apply {
            // Five-column grid with scrolling turned off in both directions.
            layoutManager = object : GridLayoutManager(this@SuggesFeedBackActivity, 5) {
                override fun canScrollHorizontally(): Boolean = false

                override fun canScrollVertically(): Boolean = false
            }
            adapter = mAdapter
        }
        // Seeds the sentinel so the add tile shows with no attachments; onAddItem expects it to
        // stay the last item.
        mAdapter.add("image_path_placeholder")

        initListener()
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<EditText>(R.id.edit).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // Enabled for any non-empty text, whitespace included; sendSuggest rejects
                // whitespace-only input after trimming.
                findViewById<TurnoverButton>(R.id.btn_send).isEnabled = !s.isNullOrEmpty()
            }
        })
        findViewById<TurnoverButton>(R.id.btn_send).setOnClickListener {
            clickSend()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Picked paths arrive as a string array; entries for which isVideo() is true are
            // dropped, so only images are attached.
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PHOTO -> {
                val result = data?.getStringArrayExtra("TAG_SELECT_MODEL")
                result?.forEach {
                    if (!it.isVideo()) {
                        onAddItem(it)
                    }
                }
            }
        }
    }

    private fun clickSend() {
        // b is the success flag; s is an optional message shown instead of the default failure
        // toast.
        sendSuggest { b, s ->
            if (b) {
                toast("发送成功")
                finish()
            } else {
                toast(s ?: "发送失败")
            }
        }
    }

    private fun sendSuggest(completion: (Boolean, String?) -> Unit) {
        val content = findViewById<EditText>(R.id.edit).text.trim().toString()
        if (content.isEmpty()) {
            toast("建议内容不能为空")
            return
        }

        showLoading()

        uploadImages { images ->
            val param = FeedbackParameter().apply {
                this.content = content
                // Null when no account is signed in, so the feedback is sent without a contact.
                this.contact = accountManager.currentAccount?.phone
                this.images = images
            }
            // Called from the IO coroutine that uploadImages completes on.
            ApiHelper.INSTANCE.submit(param) { result, error ->

                dismissLoading()

                val result = result == ApiResult.SUCCESSFUL

                // Completion shows a toast and may finish the activity, so it is posted to the
                // main thread.
                DispatchQueue.main.post {
                    completion(result, error)
                }
            }
        }
    }

    private fun uploadImages(completion: (List<String>) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            // Items whose hasFile() is false are not uploaded.
            val images = mAdapter.getItems().filter { it.hasFile() }

            val result = arrayListOf<String>()
            images.forEach {
                if (it.hasFile()) {
                    // The latch blocks this coroutine until the upload callback fires, so files
                    // upload one at a time and result is never written concurrently. Uploads
                    // without a downloadUrl add nothing, so the list can be shorter than the
                    // attachments.
                    val lock = CountDownLatch(1)
                    MediaUploader.INSTANCE.uploadMedia(File(it), null) { next, _ ->
                        next?.downloadUrl?.let { addr ->
                            result.add(addr)
                        }

                        lock.countDown()
                    }
                    try {
                        // An interrupted wait is ignored and the loop moves on to the next file.
                        lock.await()
                    } catch (e: Exception) {
                    }
                }
            }

            // Runs on the IO thread, not the main thread.
            completion(result)
        }
    }

    private fun onAddItem(imagePath: String) {
        // With [a, b, c, sentinel] itemCount is 4, so index 3 (the sentinel) is replaced and the
        // grid holds four images with no add tile. With [a, sentinel] the path is inserted at 1,
        // giving [a, path, sentinel].
        if (mAdapter.itemCount > 3) {
            mAdapter.set(3, imagePath)
        } else {
            mAdapter.add(mAdapter.itemCount - 1, imagePath)
        }
    }

    inner class ImageAdapter : BaseAdapter<String, ImageAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val placeholder = itemView.findViewById<View>(R.id.placeholder)
            private val add = itemView.findViewById<View>(R.id.add)
            private val image = itemView.findViewById<ImageView>(R.id.image)
            private val delete = itemView.findViewById<View>(R.id.delete)

            init {
                placeholder.setOnClickListener {
                    // Remaining slots equal 4 minus the attached images: with [a, sentinel]
                    // itemCount is 2, so three more may be picked.
                    GalleryActivity.launch(this@SuggesFeedBackActivity, REQUEST_CODE_PHOTO, 4 - (itemCount - 1), 0)
                }
                delete.setOnClickListener {
                    // After removing, the sentinel is re-added at the end if a fourth image had
                    // replaced it, so the add tile returns.
                    doWithPosition {
                        remove(it)

                        if (!contains("image_path_placeholder")) {
                            add("image_path_placeholder")
                        }
                    }
                }
            }

            fun bind(imagePath: String) {
                // The sentinel shows the add tile and hides the image and delete button; a real
                // path shows the reverse and loads the image.
                if (imagePath == "image_path_placeholder") {
                    placeholder.visibility = View.VISIBLE
                    add.visibility = View.VISIBLE
                    image.visibility = View.GONE
                    delete.visibility = View.GONE
                } else {
                    placeholder.visibility = View.GONE
                    add.visibility = View.GONE
                    image.visibility = View.VISIBLE
                    delete.visibility = View.VISIBLE

                    image.loadImage(imagePath)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_suggest_screenshot))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

    }
}
