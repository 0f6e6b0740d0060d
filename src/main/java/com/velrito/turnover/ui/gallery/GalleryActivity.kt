/*
 * A media picker screen, launched for a result, lets the user choose photos or videos.
 * GalleryViewModel.fillIntent writes the limits into the intent and prepareIntent reads them back.
 * Once storage read permission is granted, the screen fills a four-column grid with a camera tile
 * followed by media, and a list that slides down switches between folders. The view model's
 * selects LiveData drives the counter and the preview button. The done button returns the selected
 * paths and the origin flag through setResult, and camera results that come back with the same
 * request code are passed back to the caller unchanged.
 */
package com.velrito.turnover.ui.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.gone
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.viewModels
import com.velrito.turnover.common.extension.visible
import com.velrito.turnover.manager.media.PhotoFolderModel
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.CameraActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverImageView
import com.velrito.turnover.widget.TurnoverTextView

class GalleryActivity : BaseActivity() {

    companion object {

        /**
         * Result extra holding the String array of chosen paths, which returnData writes.
         */
        const val TAG_SELECT_MODEL = "TAG_SELECT_MODEL"
        /**
         * Result extra holding the origin-image flag; it is present only when returnData receives
         * a non-null flag.
         */
        const val TAG_IS_ORIGIN = "TAG_IS_ORIGIN"
        /**
         * Only the Activity overload of launch writes this flag, so a fragment launch leaves it
         * absent and initView hides the origin controls.
         */
        private const val TAG_SHOW_ORIGIN = "TAG_SHOW_ORIGIN"

        /**
         * With the defaults the limits are 9 images, 1 video and 10 * 1024 * 1024 = 10485760
         * bytes. The request code is also stored in the view model, so the camera started later
         * reuses it and onActivityResult can match the reply.
         */
        fun launch(context: Activity,
                   requestCode: Int = 0,
                   maxImage: Int = 9,
                   maxVideo: Int = 1,
                   independent: Boolean = true,
                   videoEnable: Boolean = true,
                   maxSize: Int = 10 * 1024 * 1024,
                   showOrigin: Boolean = false) {
            val intent = Intent(context, GalleryActivity::class.java)
            GalleryViewModel.fillIntent(intent, requestCode, maxImage, maxVideo, independent, videoEnable, maxSize)
            intent.putExtra(TAG_SHOW_ORIGIN, showOrigin)
            context.startActivityForResult(intent, requestCode)
        }

        fun launch(fragment: Fragment,
                   requestCode: Int = 0,
                   maxImage: Int = 9,
                   maxVideo: Int = 1,
                   independent: Boolean = true,
                   videoEnable: Boolean = true,
                   maxSize: Int = 10 * 1024 * 1024) {
            val intent = Intent(fragment.requireContext(), GalleryActivity::class.java)
            GalleryViewModel.fillIntent(intent, requestCode, maxImage, maxVideo, independent, videoEnable, maxSize)
            fragment.startActivityForResult(intent, requestCode)
        }

    }

    /**
     * The factory uses the application context and this activity as the saved-state owner.
     */
    internal val viewModel: GalleryViewModel by viewModels {
        SavedStateViewModelFactory(TurnoverApplication.appContext, this@GalleryActivity)
    }
    private lateinit var photoAdapter: GalleryAdapter


    private lateinit var folderAdapter: PhotoFolderAdapter

    /**
     * True while the folder list is slid into view; toggleDropdown flips it after starting the
     * matching animation.
     */
    private var dropdown = false

    /**
     * Records the id of the last folder picked in clickingFolder.
     */
    private var foldId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_gallery)

        // Must run before anything reads the view model's limits, such as calculateMax below.
        viewModel.prepareIntent(intent)

        // On M and above the title bar is padded by the status bar height, so its content sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        }

        // Views and adapters are wired only after the grant; a denial shows a toast and closes the
        // screen.
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) { granted ->
            if (granted) {
                findViewById<TurnoverTextView>(R.id.tv_choose).text = "完成(0/${calculateMax()})"
                viewModel.selects.observe(this) { selects ->
                    findViewById<RecyclerView?>(R.id.recyclerview)?.let {
                        findViewById<TurnoverTextView>(R.id.tv_choose).text = "完成(${selects.size}/${calculateMax()})"

                        //动态显示预览按钮
                        if (selects.size > 0) {
                            findViewById<TextView>(R.id.tv_preview).text = "预览(${selects.size})"
                            findViewById<TextView>(R.id.tv_preview).visible()
                        } else findViewById<TextView>(R.id.tv_preview).gone()

                        photoAdapter.notifyDataSetChanged()
                    }
                }
                viewModel.isOrigin.observe(this) {
                    findViewById<TurnoverImageView>(R.id.iv_origin).isSelected = it
                }

                initView()
                setAdapter()
            } else {
                toast("请允许权限")
                finish()
            }
        }

    }

    /**
     * In independent mode the cap is the larger limit, so defaults 9 and 1 give 9; otherwise the
     * limits add up to 10.
     */
    internal fun calculateMax() = if (viewModel.independent) Math.max(viewModel.maxVideo, viewModel.maxImage) else (viewModel.maxVideo + viewModel.maxImage)

    internal fun initView() {
        //返回
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        //原图
        if (!intent.getBooleanExtra(TAG_SHOW_ORIGIN, false)) {
            findViewById<TurnoverImageView>(R.id.iv_origin).gone()
            findViewById<TextView>(R.id.tv_origin).gone()
        }
        // The origin toggle starts selected each time the views are set up, which the non-null
        // assertion in the click handler relies on.
        viewModel.isOrigin.value = true
        findViewById<TurnoverImageView>(R.id.iv_origin).setOnClickListener {
            viewModel.isOrigin.value = !viewModel.isOrigin.value!!
        }

        //原图文字
        findViewById<TextView>(R.id.tv_origin).setOnClickListener {
            // The text label forwards its tap to the checkbox image so that both toggle the same
            // state.
            findViewById<TurnoverImageView>(R.id.iv_origin).performClick()
        }

        //选择完成
        findViewById<TurnoverTextView>(R.id.tv_choose).setOnClickListener {
            //选择图片 返回
            if (viewModel.selectedPhotos.isNullOrEmpty()) toast("尚未选择") else {
                finishAndReturn()
            }
        }

        //点击标题
        findViewById<TextView>(R.id.tv_title).setOnClickListener {
            toggleDropdown()
        }

        //点击文件夹按钮
        findViewById<ImageView>(R.id.iv_folder).setOnClickListener {
            findViewById<TextView>(R.id.tv_title).performClick()
        }

        //预览
        findViewById<TextView>(R.id.tv_preview).setOnClickListener {
            goPreview(0, true)
        }

    }

    /**
     * Returns false and stays open when nothing is selected. Otherwise each selected model's data
     * path becomes one array entry, and the origin flag is read from the selection state of
     * iv_origin, which the isOrigin observer keeps in step.
     */
    fun finishAndReturn(): Boolean {
        if (viewModel.selectedPhotos.size <= 0) {
            return false
        }
        returnData(Array(viewModel.selectedPhotos.size) {
            viewModel.selectedPhotos[it].data!!
        }, findViewById<TurnoverImageView>(R.id.iv_origin).isSelected)
        return true
    }

    internal fun setAdapter() {
        // Position 0 is the camera tile that addFirstCamera inserts; any other position opens the
        // preview.
        photoAdapter = GalleryAdapter(viewModel) { position, _ ->
            if (position == 0) {
                goCamera()
            } else {
                goPreview(position, false)
            }
        }
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = GridLayoutManager(
            this, 4, RecyclerView.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.recyclerview).adapter = photoAdapter


        // Each emission rebuilds the grid, publishes the list to currentPhotos and creates a new
        // folder adapter filled from getFolders.
        viewModel.getPhotos().observe(this) { photos ->
            addPhoto(photos)
            viewModel.currentPhotos.value = photos
            //adapter
            val recyclerView = findViewById<RecyclerView>(R.id.folder_list)
            folderAdapter = PhotoFolderAdapter {
                clickingFolder(it)
            }

            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = folderAdapter

            folderAdapter.reset(viewModel.getFolders())
            // Posting waits for layout so the container height is known. The folder list is then
            // parked above the container by that height, out of view.
            findViewById<FrameLayout>(R.id.container).post {
                findViewById<RecyclerView>(R.id.folder_list).y = -findViewById<FrameLayout>(
                    R.id.container
                ).height.toFloat()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with this screen's request code is handled, and camera paths are
        // returned without an origin flag.
        if (requestCode == viewModel.requestCode && resultCode == Activity.RESULT_OK) {
            data?.apply {
                val returnData = getStringArrayExtra("TAG_CAMERA_RESULT")
                if (returnData != null) {
                    returnData(returnData)
                    finish()
                }
            }
        }
    }


    /**
     * A placeholder model with the path "+" occupies slot 0 as the camera tile.
     */
    private fun addFirstCamera() {
        photoAdapter.add(
            PhotoModel(
                "+"
            )
        )
    }

    /**
     * The order clear, camera tile, then photos places the photo at list index i at adapter
     * position i + 1.
     */
    internal fun addPhoto(photos: ArrayList<PhotoModel>) {
        photoAdapter.clear()
        addFirstCamera()
        photoAdapter.addAll(photos)
    }

    /**
     * A folder with a null id leaves the grid unchanged, but the title still updates and the
     * dropdown still toggles. displayName must be non-null.
     */
    internal fun clickingFolder(folder: PhotoFolderModel) {
        folder.id?.apply {
            foldId = this
            addPhoto(viewModel.getPhotos(this))
            findViewById<RecyclerView>(R.id.recyclerview).scrollToPosition(0)
        }
        findViewById<TextView>(R.id.tv_title).text = folder.displayName!!
        toggleDropdown()
    }

    /**
     * Both directions animate for 200 ms. Closing moves the list up by its own height, opening
     * moves it to y 0, and the folder icon rotates to 180 degrees while the list is open.
     */
    private fun toggleDropdown() {
        if (dropdown) {
            findViewById<RecyclerView>(R.id.folder_list).animate().y(-findViewById<RecyclerView>(R.id.folder_list).height.toFloat()).setDuration(
                200
            )
            findViewById<ImageView>(R.id.iv_folder).animate().rotation(0f).setDuration(200)
            dropdown = false
        } else {
            findViewById<RecyclerView>(R.id.folder_list).animate().y(0f).setDuration(200)
            findViewById<ImageView>(R.id.iv_folder).animate().rotation(180f).setDuration(200)
            dropdown = true
        }
    }

    /**
     * Passing the stored request code lets onActivityResult recognise the camera's reply.
     */
    private fun goCamera(preview: Boolean = true) {
        CameraActivity.launch(this, viewModel.requestCode, preview, viewModel.videoEnable)
    }

    private fun goPreview(position: Int, preview: Boolean) {
        // Subtracting 1 turns an adapter position into an index in the photo list, because slot 0
        // is the camera; the preview button passes 0, giving -1 together with preview true.
        GalleryPreviewFragment.newInstance(position - 1, preview).show(supportFragmentManager, "GalleryPreviewFragment")
    }

    /**
     * The paths are copied into a new array under TAG_SELECT_MODEL. The origin extra is added only
     * for a non-null flag, then the OK result is set and the screen finishes.
     */
    private fun returnData(list: Array<String>, isOrigin: Boolean? = null) {
        val intent = Intent()
        intent.putExtra(TAG_SELECT_MODEL, Array(list.size) { list[it] })
        if (isOrigin != null) {
            intent.putExtra(TAG_IS_ORIGIN, isOrigin)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
