/*
 * Screen for publishing one photo or video with optional text and an optional picked location.
 * State lives in view tags: iv_image.tag holds the chosen media path, written by setMedia and
 * cleared by initView, and tv_location.tag holds the MediaModel returned by the map screen. The
 * gallery and map screens are started for a result, and onActivityResult tells them apart by
 * request code. Sending builds the media list on an IO coroutine, calls visionManager.sendVision,
 * then returns to the main thread to hide loading and either show the error or close.
 */
package com.velrito.turnover.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isVideo
import com.velrito.turnover.common.extension.loadImageForGrid
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.ui.map.MapLocationActivity
import com.velrito.turnover.widget.TitleBar
import kotlinx.android.synthetic.main.activity_publish_vision.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 发布看见
 **/
class PublishVisionActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request codes that let onActivityResult route each result to its handler.
     */
    companion object {
        private const val REQUEST_CODE_LOCATION = 200
        private const val REQUEST_CODE_PHOTO = 300
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_vision)
        // On API 23 and above the title bar gets top padding equal to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            val titleBar = this@PublishVisionActivity.findViewById<TitleBar>(R.id.title_bar)
            titleBar.padding(top = this@PublishVisionActivity.statusBarHeight)
        }
        initView()
        initListener()
    }

    /**
     * Resets to the no-media state, both on create and when delete is tapped; sending stays
     * disabled until setMedia runs. The chosen location is not reset here.
     */
    private fun initView() {
        btn_send.isEnabled = false
        iv_image.visibility = View.INVISIBLE
        iv_image.tag = null
        iv_add.visibility = View.VISIBLE
        placeholder.visibility = View.VISIBLE
        delete.visibility = View.GONE
        iv_play.visibility = View.GONE
    }

    private fun initListener() {
        title_bar.setOnClickListener(this)
        placeholder.setOnClickListener(this)
        iv_image.setOnClickListener(this)
        delete.setOnClickListener(this)
        tv_location.setOnClickListener(this)
        // Send uses its own listener rather than onClick, and applies repeatClickLock to the
        // button before each send.
        btn_send.setOnClickListener {
            it.repeatClickLock()
            sendVision()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Tapping either the empty placeholder or the current preview opens the gallery to
            // pick a replacement.
            R.id.placeholder, R.id.iv_image -> {
                goGallery()
            }
            R.id.delete -> {
                initView()
            }
            R.id.tv_location -> {
                MapLocationActivity.launch(this, REQUEST_CODE_LOCATION)
            }
            R.id.title_bar -> {
                finish()
            }
        }
    }

    private fun goGallery() {
        GalleryActivity.launch(this, REQUEST_CODE_PHOTO, 1, 1, true, true, -1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_PHOTO -> {
                    if (null != data) {
                        // Only the first returned path is used, and only when hasFile is true;
                        // otherwise the screen is left unchanged.
                        data.getStringArrayExtra("TAG_SELECT_MODEL")?.firstOrNull()?.let {
                            if (it.hasFile()) {
                                setMedia(it)
                            }
                        }
                    }
                }
                REQUEST_CODE_LOCATION -> {
                    data?.let {
                        // The note text is shown to the user while the whole model is kept in the
                        // tag for sendVision.
                        val location = it.getSerializableExtra("location") as MediaModel
                        tv_location.text = location.note
                        tv_location.tag = location
                    }
                }
            }
        }
    }

    /**
     * Switches to the has-media state, enabling send; the play icon is shown only when isVideo is
     * true for the path.
     */
    private fun setMedia(mediaPath: String) {
        btn_send.isEnabled = true
        iv_add.visibility = View.GONE
        placeholder.visibility = View.GONE
        delete.visibility = View.VISIBLE
        iv_play.visibility = if (mediaPath.isVideo()) View.VISIBLE else View.GONE
        iv_image.visibility = View.VISIBLE
        iv_image.loadImageForGrid(mediaPath)
        iv_image.tag = mediaPath
    }

    private fun sendVision() {
        showLoading()
        GlobalScope.launch(Dispatchers.IO) {
            // Send is enabled only after setMedia has stored the path here.
            val mediaPath = iv_image.tag as String
            if (mediaPath.isNotEmpty()) {
                val medias = arrayListOf<MediaModel>()
                // Videos and images go through different MediaFactory builders; the image builder
                // receives true as its second argument.
                val mediaModel = if (mediaPath.isVideo()) {
                    MediaFactory.createForVideo(mediaPath)
                } else {
                    MediaFactory.createForImage(mediaPath, true)
                }
                medias.add(mediaModel)
                // Null when no location has been picked.
                val location = tv_location.tag as? MediaModel
                // Trimmed text, or null when the field's text is null.
                val content = et_content.text?.trim()?.toString()
                val errorMessage = visionManager.sendVision(medias, location, text = content)
                // Back on the main thread, a null error message means success and closes the
                // screen.
                DispatchQueue.main.post {
                    dismissLoading()
                    if (errorMessage != null) {
                        toast(errorMessage)
                    } else {
                        finish()
                    }
                }
            }
        }
    }
}
