/*
 * Lets the user choose an avatar from a grid of default avatars. When the custom flag is set, it
 * can also take a photo or pick one from the gallery, crop it to 300x300, and return the chosen
 * path under EXTRA_CURRENT_AVATAR. The custom tile opens the picker dialog, which leads to
 * takePicture or choosePicture. Their results reach onActivityResult, which sends the image to
 * clipImage, and the crop result becomes the selection. The adapter's selectedAvatar is the shared
 * selection state. It is saved in onSaveInstanceState, so onCreate must have built the adapter
 * before that method or onActivityResult run.
 */
package com.velrito.turnover.ui.me

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_USER_AVATARS
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.getCompatUri
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.loadImageWithoutCache
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import com.velrito.turnover.widget.AvatarView

import kotlinx.android.synthetic.main.activity_update_user_avatar.*

import java.io.File

class UpdateUserAvatarActivity : BaseActivity() {

    companion object {
        /**
         * These request codes route results in onActivityResult: camera and gallery results both
         * go to cropping, and the crop result updates the selection.
         */
        private const val REQUEST_CODE_CAMERA = 1000
        private const val REQUEST_CODE_PHOTO = 1001
        private const val REQUEST_CODE_CLIP = 1002
        /**
         * Sentinel entry appended to the grid list rather than a real path; the adapter draws it
         * as an add tile and never marks it selected.
         */
        private const val CUSTOM_AVATAR = "custom_avatar"

        const val EXTRA_CURRENT_AVATAR = "extra_current_avatar"
        const val EXTRA_CUSTOM_AVATAR = "extra_custom_avatar"

        /**
         * The chosen path comes back to the caller's onActivityResult under requestCode; custom
         * defaults to false, which hides the custom tile.
         */
        fun launch(activity: Activity, current: String, custom: Boolean = false, requestCode: Int) {
            val intent = Intent(activity, UpdateUserAvatarActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_AVATAR, current)
            intent.putExtra(EXTRA_CUSTOM_AVATAR, custom)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launch(fragment: Fragment, current: String, custom: Boolean = false, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), UpdateUserAvatarActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_AVATAR, current)
            intent.putExtra(EXTRA_CUSTOM_AVATAR, custom)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private var current = ""

    private lateinit var adapter: AvatarAdapter
    private var custom = false

    /**
     * The camera writes to tempFile through tempUri and the crop writes to avatarFile; each
     * capture and each crop reuses the same File objects.
     */
    private val tempFile = File("temp.jpg".tempPathForName())
    private val tempUri = tempFile.getCompatUri()
    private val avatarFile = File("avatar.jpg".tempPathForName())

    /**
     * Created on first use; the option index 0 starts the camera and 1 starts the gallery.
     */
    private val pickerDialog: SimplePickerDialog by lazy {
        SimplePickerDialog(this, "拍照", "从相册选择") { which ->
            when (which) {
                0 -> takePicture()
                1 -> choosePicture()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_user_avatar)

        // Saved state is read first so that after recreation the restored selection is
        // adapter.selectedAvatar, not the original launch extra.
        if (savedInstanceState != null) {
            current = savedInstanceState.getString(EXTRA_CURRENT_AVATAR) ?: ""
            custom = savedInstanceState.getBoolean(EXTRA_CUSTOM_AVATAR)
        } else {
            current = intent.getStringExtra(EXTRA_CURRENT_AVATAR) ?: ""
            custom = intent.getBooleanExtra(EXTRA_CUSTOM_AVATAR, false)
        }

        if (current.isEmpty()) {
            avatar.loadImageForAvatar(current)
        } else {
            avatar.loadImage(current)
        }

        title_bar.setLeftClickListener { finish() }
        // Returns whatever is selected, either a default avatar entry or the avatarFile path after
        // a crop; the custom flag is not returned.
        btn_confirm.setOnClickListener {
            val result = Intent().putExtra(EXTRA_CURRENT_AVATAR, adapter.selectedAvatar)
            setResult(Activity.RESULT_OK, result)
            finish()
        }

        // This runs last in onCreate and initialises the lateinit adapter used by
        // onActivityResult, onSaveInstanceState and the confirm button.
        setupAvatars(current)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so the selection stays unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The camera result uses tempUri because the camera was told to write there; a
                // gallery result with no data URI does nothing.
                REQUEST_CODE_CAMERA -> clipImage(tempUri)
                REQUEST_CODE_PHOTO -> data?.data?.let { clipImage(it) }
                REQUEST_CODE_CLIP -> {
                    // avatarFile is reused for every crop, so a cached image for that path could
                    // show an earlier crop.
                    avatar.loadImageWithoutCache(avatarFile.absolutePath)
                    // The crop path is not an item in the list, so the full rebind clears the
                    // check mark from every default tile.
                    adapter.selectedAvatar = avatarFile.absolutePath
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the launch key so onCreate reads it back as current.
        outState.putString(EXTRA_CURRENT_AVATAR, adapter.selectedAvatar)
        outState.putBoolean(EXTRA_CUSTOM_AVATAR, custom)
    }

    private fun setupAvatars(current: String) {
        // The adapter has already updated the selection before this callback runs; the custom tile
        // opens the picker, and any other tile updates the preview.
        adapter = AvatarAdapter(current) {
            if (it == CUSTOM_AVATAR) {
                pickerDialog.show()
            } else {
                avatar.loadImageForAvatar(it)
            }
        }
        // Four columns, so, for example, 7 defaults plus the custom tile fill exactly two rows;
        // with the animator removed, notifyItemChanged rebinds tiles without a change animation.
        avatar_list.layoutManager = GridLayoutManager(this, 4)
        avatar_list.itemAnimator = null
        avatar_list.adapter = adapter
        adapter.addAll(DEFAULT_USER_AVATARS)
        // The custom tile is added only when custom is set, always after the defaults.
        if (custom) {
            adapter.add(CUSTOM_AVATAR)
        }
    }

    private fun takePicture() {
        // The callback receives whether the camera permission was granted.
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) {
            if (it) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera stores the full image at tempUri, which onActivityResult later hands
                // to clipImage.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                intent.putExtra("return-data", true)
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            } else {
                // On denial the user is told to enable the camera permission; there is no retry.
                AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("请打开相机权限")
                    .setPositiveButton("确定") { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
            }
        }
    }

    private fun choosePicture() {
        // The picked image's URI arrives as data.data in onActivityResult.
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_PHOTO)
    }

    private fun clipImage(uri: Uri) {
        // Asks a crop activity for a 1:1, 300x300 image written to avatarFile; the grant flags let
        // it read the source URI and write the output.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.putExtra("crop", true)
        intent.putExtra("outputX", 300)
        intent.putExtra("outputY", 300)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", true)
        startActivityForResult(intent, REQUEST_CODE_CLIP)
    }

    /**
     * selectedAvatar holds the current selection; click is called on every tap, after any
     * selection change.
     */
    class AvatarAdapter(var selectedAvatar: String, val click: (String) -> Unit) :
        BaseAdapter<String, AvatarAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_update_avatar))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val placeholder = itemView.findViewById<ImageView>(R.id.iv_placeholder)
            private val add = itemView.findViewById<ImageView>(R.id.add)
            private val avatar = itemView.findViewById<AvatarView>(R.id.av_avatar)
            private val check = itemView.findViewById<ImageView>(R.id.iv_check)

            init {
                itemView.setOnClickListener {
                    doWithPosition { position ->
                        val path = getItem(position)

                        // Tapping the custom tile does not change the selection, which changes
                        // only once a crop result arrives.
                        if (path != CUSTOM_AVATAR) {
                            // The old index is read before selectedAvatar is overwritten so both
                            // tiles rebind; for example, moving from position 2 to 5 notifies 2
                            // and then 5.
                            val selectedIndex = indexOf(selectedAvatar)
                            selectedAvatar = path
                            notifyItemChanged(selectedIndex)
                            notifyItemChanged(position)
                        }

                        click(path)
                    }
                }
            }

            fun bind(path: String) {
                // The custom tile shows the placeholder and add icon and never a check mark.
                if (path == CUSTOM_AVATAR) {
                    placeholder.visibility = View.VISIBLE
                    add.visibility = View.VISIBLE
                    avatar.visibility = View.GONE
                    check.visibility = View.GONE
                } else {
                    placeholder.visibility = View.GONE
                    add.visibility = View.GONE
                    avatar.visibility = View.VISIBLE
                    avatar.loadImageForAvatar(path)
                    // The check mark appears on the tile whose path string equals selectedAvatar.
                    check.visibility = if (selectedAvatar == path) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
