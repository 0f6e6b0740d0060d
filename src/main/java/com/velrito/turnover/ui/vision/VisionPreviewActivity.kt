/*
 * Shows one VisionModel full screen, passed in as JSON through the intent, either as an image or
 * as a video, with an animated enter and exit on the root view. onCreate decodes the model and
 * works out ownership. initView then takes one of two routes: the image route (download or local
 * file, then dealImage picks a normal or tiled view by pixel count) or the video route (cover,
 * then a player fed from player.tag). The title bar's right button opens a popup that deletes the
 * item for its owner or reports it for others. Long presses save the first media file after a
 * storage permission check, and lifecycle callbacks pause, resume and release the player.
 */
package com.velrito.turnover.ui.vision

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.loadImageWithoutPlaceHolder
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.savePhoto
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.manager.media.MediaDownloader
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import com.velrito.turnover.widget.video.MediaPlayListener
import kotlinx.android.synthetic.main.activity_vision_preview.*

class VisionPreviewActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * Starts for a result so the fragment can see a deletion through RESULT_OK. The model
         * travels as a JSON string under TAG_MODEL, and the window transition is turned off so the
         * root view's own enter animation is the only one seen.
         */
        fun launch(fragment: Fragment, model: VisionModel, requestCode: Int) {
            val intent = Intent(fragment.context, VisionPreviewActivity::class.java)
            intent.putExtra(TAG_MODEL, model.toJson())
            fragment.startActivityForResult(intent, requestCode)
            fragment.activity?.overridePendingTransition(0, 0)
        }

        /**
         * Same as the fragment variant but started without a result request, so the RESULT_OK set
         * after a deletion is not delivered through this route.
         */
        fun launch(context: Activity, model: VisionModel) {
            val intent = Intent(context, VisionPreviewActivity::class.java)
            intent.putExtra(TAG_MODEL, model.toJson())
            context.startActivity(intent)
            context.overridePendingTransition(0, 0)
        }

        private const val TAG_MODEL = "TAG_MODEL"
    }

    // Filled in onCreate from the intent extra; every later use goes through a safe call, so a
    // null model just skips those steps.
    var model: VisionModel? = null
    // True when the item's user equals the signed-in account's phone; it sets the popup label and
    // whether the popup action deletes or reports.
    var isSelf = false
    // Built on first access, which comes after onCreate has set isSelf, so the label matches
    // ownership. Measuring with UNSPECIFIED lets the popup size itself to its content.
    private val popupView by lazy {
        View.inflate(this, R.layout.popup_layout_preview, null).apply {
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val deleteOrReportView = findViewById<TextView>(R.id.tv_delete_or_report)
            deleteOrReportView.setOnClickListener(this@VisionPreviewActivity)
            deleteOrReportView.text = if (isSelf) "删除" else "举报"
        }
    }
    // Focusable and outside-touchable with a background drawable, so a tap outside the popup
    // dismisses it.
    private val popupWindow: PopupWindow by lazy {
        PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable())
            isFocusable = true
            isOutsideTouchable = true
            setOnDismissListener {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_preview)
        // Fullscreen with status-bar padding is applied only from API 23; below that the title bar
        // keeps its normal place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            title_bar.padding(top = statusBarHeight)
        }
        // A missing or unparsable extra leaves model null and finishes; the remaining steps still
        // run, but each model-dependent step is skipped by its null check.
        model = intent.getStringExtra(TAG_MODEL)?.fromJson(VisionModel::class.java)
        if (model == null) {
            finish()
        }
        model?.let {
            isSelf = it.user == accountManager.currentAccount?.phone
        }
        initView()
        // Animation progress from the root is used directly as its alpha, so it fades in on enter
        // and out on exit.
        root.progressCallback = {
            root.alpha = it
        }
        // Enter is also started from the image and cover load callbacks; this delayed call makes
        // it start even if no load callback fires.
        root.postDelayed({
            root.startEnter()
        }, 300)
    }

    // These three methods switch between the video views, the normal image view and the tiled
    // large-image view, leaving one group visible.
    private fun showTypeVideo() {
        player.visibility = View.VISIBLE
        iv_cover.visibility = View.VISIBLE
        iv_play.visibility = View.VISIBLE
        iv_image.visibility = View.GONE
        iv_image_big.gone()
    }

    private fun showTypeImage() {
        player.visibility = View.GONE
        iv_cover.visibility = View.GONE
        iv_play.visibility = View.GONE
        iv_image.visibility = View.VISIBLE
        iv_image_big.gone()
    }

    private fun showBigImage() {
        player.visibility = View.GONE
        iv_cover.visibility = View.GONE
        iv_play.visibility = View.GONE
        iv_image.visibility = View.GONE
        iv_image_big.visible()
    }

    // The cover and play icon hide once the first frame renders and come back on stop.
    private fun showCover() {
        iv_cover.visibility = View.VISIBLE
        iv_play.visibility = View.VISIBLE
    }

    private fun hideCover() {
        iv_cover.visibility = View.GONE
        iv_play.visibility = View.GONE
    }

    private fun initView() {
        title_bar.setLeftClickListener {
            onBackPressed()
        }
        title_bar.setRightClickListener {
            // Shifts the popup left by the button's own width.
            popupWindow.showAsDropDown(it, -it.width, 0)
        }
        model?.let {
            // Types 1 and 2 take the image route and return here; any other type falls through to
            // the video setup.
            if (it.mediaType == 1 || it.mediaType == 2) {
                // Remote contents win. The first remote item is downloaded before it is shown, and
                // only when contents is null or empty is the first local file path used directly.
                it.contents?.takeIf { contents -> contents.isNotEmpty() }?.let { pics ->
                    pics.firstOrNull()?.let { media ->
                        showLoading()
                        // A failed download, or a success with no path, shows a toast and closes
                        // the screen.
                        MediaDownloader.INSTANCE.prepareMedia(media, media.type) { success, result ->
                            dismissLoading()
                            if (success) {
                                if (result != null) {
                                    dealImage(result)
                                } else {
                                    toast("下载失败")
                                    finish()
                                }
                            } else {
                                toast("下载失败")
                                finish()
                            }
                        }
                    } ?: run {
                        toast("查找资源失败")
                        finish()
                    }
                } ?: run {
                    it.locals?.firstOrNull()?.filePath?.let { image ->
                        dealImage(image)
                    } ?: run {
                        toast("查找资源失败")
                        finish()
                    }
                }
                return
            }
            showTypeVideo()
            // 优先使用远端资源
            // 封面
            val coverUrl = if (it.contents.isNullOrEmpty()) {
                it.locals?.firstOrNull()?.coverPath
            } else {
                it.contents?.firstOrNull()?.image
            }
            // The load outcome does not matter here: success and failure both start the enter
            // animation and return false to the loader.
            coverUrl?.let { url ->
                iv_cover.loadImageWithoutPlaceHolder(url, success = {
                    root.startEnter()
                    false
                }, fail = {
                    root.startEnter()
                    false
                })
            }
            // 视频
            val videoUrl = if (it.contents.isNullOrEmpty()) {
                it.locals?.firstOrNull()?.filePath
            } else {
                it.contents?.firstOrNull()?.video
            }
            // The URL is parked in player.tag, where start reads it later; with no URL, start
            // leaves the player idle.
            videoUrl?.let { url ->
                player.tag = url
            }
            // Does nothing unless mediaType is 3, so other non-image types show the video views
            // without playing.
            start()
            // A tap pauses a playing video, or stops it if the pause does not happen; otherwise it
            // resumes from a pause or starts fresh.
            player?.setOnClickListener {
                if (player != null && player!!.isPlaying) {
                    endVideo()
                } else {
                    startVideo()
                }
            }
            player?.listener = object : MediaPlayListener {
                override fun onRenderedFirstFrame() {
                    hideCover()
                }

                // Completion calls startVideo, which resumes or restarts the player, so playback
                // repeats.
                override fun onCompletion() {
                    startVideo()
                }
            }
            player?.setOnLongClickListener { _ ->
                longSave()
                true
            }
        }
    }

    // Only the bounds are decoded first, so no pixels are allocated. The pixel count is then
    // compared with twice the screen area. On a 1080×1920 screen the limit is 4,147,200, so a
    // 2000×2000 photo (4,000,000) goes to the normal view and a 3000×2000 one (6,000,000) goes to
    // the tiled SubsamplingScaleImageView.
    private fun dealImage(image: String) {
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(image, bmOptions)
        if (bmOptions.outWidth * bmOptions.outHeight < screenWidth * screenHeight * 2) {
            showTypeImage()
            iv_image.loadImageWithoutPlaceHolder(image, success = {
                root.startEnter(iv_image)
                false
            }, fail = {
                root.startEnter(iv_image)
                false
            })
            iv_image.setOnClickListener {
                onBackPressed()
            }
            iv_image.setOnLongClickListener { _ ->
                longSave()
                true
            }
            return
        }
        showBigImage()
        showLoading()
        // The tiled view decodes regions on demand. The loading indicator stays up until it
        // reports ready, loaded or an image or preview error; tile errors leave it as it is.
        iv_image_big.setImage(ImageSource.uri(image))
        iv_image_big.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
            override fun onReady() {
                dismissLoading()
            }

            override fun onImageLoaded() {
                dismissLoading()
            }

            override fun onPreviewLoadError(e: Exception?) {
                dismissLoading()
            }

            override fun onImageLoadError(e: Exception?) {
                dismissLoading()
            }

            override fun onTileLoadError(e: Exception?) {
            }

            override fun onPreviewReleased() {
            }
        })
        iv_image_big.setOnClickListener {
            onBackPressed()
        }
        iv_image_big.setOnLongClickListener { _ ->
            longSave()
            true
        }
    }

    // Only the popup entry is handled. Owners get the delete confirmation, others open the report
    // screen with the remote id, and the popup is dismissed either way.
    override fun onClick(v: View?) {
        if (v?.id == R.id.tv_delete_or_report) {
            if (isSelf) {
                model?.let {
                    deleteVision(it)
                }
            } else {
                model?.let {
                    ReportActivity.launch(this, it.remoteId, 4)
                }
            }
            popupWindow.dismiss()
        }
    }

    // Confirming removes the item through visionManager. On success RESULT_OK is set before
    // finishing so a launching fragment can react; on failure the manager's error text, or a
    // fallback, is shown.
    private fun deleteVision(vision: VisionModel) {
        CustomDialog(this)
                .setTitle("提示")
                .setMessage("确定要删除这条动态？")
                .setConfirmListener("删除") {
                    showLoading()
                    visionManager.deleteVision(vision) { success, error ->
                        dismissLoading()
                        if (!success) {
                            toast(error ?: "删除失败")
                        } else {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
                .setCancelListener("取消")
                .setOnTouchOutsideIsCancel(false)
                .show()
    }

    // Back, title-bar back and taps on images all play the root's exit animation first, then
    // finish in its callback with no window transition.
    override fun onBackPressed() {
        root.startExit {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback follows the visible lifecycle only for type 3.
        if (model?.mediaType == 3) {
            startVideo()
        }
    }

    override fun onPause() {
        super.onPause()
        if (model?.mediaType == 3) {
            endVideo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop is guarded by type 3, while release runs for every type.
        stop()
        player?.release()
    }

    // Resumes from a pause when possible, otherwise starts from the path in player.tag.
    private fun startVideo() {
        if (!resume()) {
            start()
        }
    }

    // Pauses if playing; otherwise stops, which also shows the cover again.
    private fun endVideo() {
        if (!pause()) {
            stop()
        }
    }

    // Returns true only when it actually resumed a paused player.
    private fun resume(): Boolean {
        if (player.isPausing) {
            iv_play.visibility = View.GONE
            player.start()
            return true
        }
        return false
    }

    private fun start() {
        if (model?.mediaType != 3) return
        val videoPath = player.tag as? String
        // Skipped while already playing, so repeated calls from onResume or taps do not reset the
        // source.
        if (videoPath != null && !(player.isPlaying)) {
            player.dataSource = Uri.parse(videoPath)
            player.start()
        }
    }

    private fun stop() {
        if (model?.mediaType != 3) return
        showCover()
        player.stop()
    }

    // Returns true only when it actually paused a playing player.
    private fun pause(): Boolean {
        if (player.isPlaying) {
            iv_play?.visibility = View.VISIBLE
            player?.pause()
            return true
        }
        return false
    }

    private fun longSave() {
        // Returns before any permission request or dialog once the activity's fragment manager is
        // destroyed.
        if (supportFragmentManager.isDestroyed) return
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { success ->
            if (!success) {
                toast("请授予权限")
            } else {
                saveInternal()
            }
        }
    }

    // Option 0 is the save entry. The first remote item is fetched through prepareMedia and its
    // local result is saved. Only when there is no remote item is the first local file saved
    // directly, and for a video that first item is the video itself.
    private fun saveInternal() {
        model?.let { model ->
            SimplePickerDialog(this@VisionPreviewActivity, action1Text = "保存") { which ->
                if (which == 0) {
                    model.contents?.firstOrNull()?.let { picModel ->
                        MediaDownloader.INSTANCE.prepareMedia(picModel, picModel.type) { success, result ->
                            if (success) {
                                result?.let {
                                    it.savePhoto { savePhotoSuccess, _ ->
                                        toast(if (savePhotoSuccess) "保存成功" else "操作失败")
                                    }
                                }
                            } else {
                                toast(result ?: "下载图片失败")
                            }
                        }
                    } ?: run {
                        model.locals?.firstOrNull()?.let { localPic ->
                            localPic.filePath.savePhoto { savePhotoSuccess, _ ->
                                toast(if (savePhotoSuccess) "保存成功" else "操作失败")
                            }
                        }
                    }
                }
            }.show()
        }
    }
}
