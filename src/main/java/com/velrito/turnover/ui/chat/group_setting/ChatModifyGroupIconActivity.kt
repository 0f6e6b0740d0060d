/*
 * Lets the user pick an avatar and then creates or updates a circle or an interest with it. The
 * type extra picks one of four modes, and each mode sets the grid contents, the styling and which
 * action the confirm button runs. An avatar comes from the grid or from the camera or gallery. A
 * camera or gallery image is then cropped to a 300x300 square and written to avatarFile, and its
 * path becomes the adapter's selectedAvatar. The confirm actions read selectedAvatar at click
 * time, so any change made through the grid or a crop is what gets sent.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.recyclerview.widget.GridLayoutManager
import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_GROUP_AVATARS
import com.velrito.turnover.common.extension.getCompatUri
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.hasFile
import com.velrito.turnover.common.extension.isUrl
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.loadImageWithoutCache
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.checkInterest
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupModifyIconAdapter
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import kotlinx.android.synthetic.main.activity_chat_modify_group_icon.*
import java.io.File

class ChatModifyGroupIconActivity : BaseActivity() {

    /**
     * These four fields are filled once in onCreate, from the intent extras first and then from
     * savedInstanceState; name, type and members fall back to empty values, but circleId may stay
     * null.
     */
    private var name: String = ""
    private var type: String = ""
    private var circleId: String? = null
    private var members: ArrayList<String> = arrayListOf()

    /**
     * Built lazily; its callback opens the picker dialog, so the dialog is also only constructed
     * on first use.
     */
    private val adapter by lazy {
        GroupModifyIconAdapter {
            pickerDialog.show()
        }
    }

    /**
     * Position 0 starts the camera flow and position 1 the gallery flow; any other position is
     * ignored.
     */
    private val pickerDialog by lazy {
        SimplePickerDialog(this,
                "\u62cd\u7167",
                "\u4ece\u76f8\u518c\u9009\u62e9",
                callback = { position ->
                    when (position) {
                        0 -> takePicture()
                        1 -> choosePicture()
                    }
                })
    }
    /**
     * The camera writes its full-size photo here, and tempUri is then handed to the crop step as
     * its source.
     */
    private val tempFile = File("temp.jpg".tempPathForName())
    private val tempUri = tempFile.getCompatUri()
    /**
     * The crop step writes its output here, and the same path is reused for every crop.
     */
    private val avatarFile = File("avatar.jpg".tempPathForName())

    /**
     * Asks for camera permission first; on denial an alert with a single dismiss button is shown
     * and no intent is started.
     */
    private fun takePicture() {
        this.requestPermissions(arrayOf(Manifest.permission.CAMERA)) {
            if (it) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                intent.putExtra("return-data", true)
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            } else {
                AlertDialog.Builder(this)
                        .setTitle("\u63d0\u793a")
                        .setMessage("\u8bf7\u6253\u5f00\u76f8\u673a\u6743\u9650")
                        .setPositiveButton("\u786e\u5b9a") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
            }
        }
    }

    /**
     * The picked image comes back as data.data in onActivityResult under REQUEST_CODE_PHOTO.
     */
    private fun choosePicture() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_PHOTO)
    }

    /**
     * Builds a crop request for a square 300x300 image (aspect 1:1) saved to avatarFile; the grant
     * flags let the cropping app read the source Uri and write the output.
     */
    private fun clipImage(uri: Uri) {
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
     * For example, a launch through the circleId overload with TAG_MODIFY_GROUP_ICON gives type
     * and circleId, while name becomes "" and members an empty list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_modify_group_icon)
        name = intent.getStringExtra(EXTRA_NAME)
                ?: savedInstanceState?.getString(EXTRA_NAME)
                        ?: ""
        members = intent.getStringArrayListExtra(EXTRA_MEMBERS)
                ?: savedInstanceState?.getStringArrayList(EXTRA_MEMBERS)
                        ?: arrayListOf()
        type = intent.getStringExtra(EXTRA_TYPE)
                ?: savedInstanceState?.getString(EXTRA_TYPE)
                        ?: ""
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID)
                ?: savedInstanceState?.getString(EXTRA_CIRCLE_ID)
        // On M and later the layout goes fullscreen, so the title bar is padded down by the status
        // bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }
        recyclerview_group.layoutManager = GridLayoutManager(this, 4)
        recyclerview_group.adapter = adapter
        // The header first shows the adapter's initial selection, and onSelect keeps it in sync
        // with later grid choices.
        iv_header.loadImageForAvatar(adapter.selectedAvatar)
        adapter.onSelect = {
            iv_header.loadImageForAvatar(it)
        }
        title_bar.setLeftClickListener {
            finish()
        }
        // An empty type closes the screen at once; a type matching no branch leaves the grid empty
        // and the confirm button does nothing.
        when (type) {
            "" -> {
                finish()
            }
            // Group creation offers only the preset avatars, with no "+" entry for a custom image.
            TAG_CREATE_GROUP -> {
                adapter.addAll(DEFAULT_GROUP_AVATARS.toList())
                title_bar.setTitleText("\u521b\u5efa\u7fa4\u7ec4")
                btn_confirm.text = "\u521b\u5efa"
            }
            // The preset avatars plus a "+" entry; if circleManager returns the circle, its
            // current avatar is preselected, otherwise the adapter's default selection stays.
            TAG_MODIFY_GROUP_ICON -> {
                adapter.addAll(DEFAULT_GROUP_AVATARS.toList())
                adapter.add("+")
                circleId?.let {
                    val circle = circleManager.getCircle(it)
                    if (circle != null) {
                        iv_header.loadImageForAvatar(circle.avatar)
                        adapter.selectedAvatar = circle.avatar
                        adapter.notifyDataSetChanged()
                    }
                }
                title_bar.setTitleText("\u66f4\u6539\u7fa4\u5934\u50cf")
                btn_confirm.text = "\u4fee\u6539"
            }
            // A single fixed image with the dark theme; fullscreen is called again with false and
            // the title bar padding is reapplied.
            TAG_CREATE_ROLE -> {
                adapter.add("http://files.example/filesystem/5f3f6a2c759aca3019cc9c48")
                layout_content.setBackgroundResource(R.color.colorDarkBackground)
                tb_divider.setBackgroundResource(R.color.transparent)
                title_bar.setBackgroundResource(R.color.colorDarkBackground)
                title_bar.setTitleTextColor(Color.WHITE)
                title_bar.setLeftDrawableColor(Color.WHITE)
                title_bar.setTitleText("\u521b\u5efa\u6811\u6d1e")
                tv_hint.setTextColor(Color.WHITE)
                tv_hint_modify.setTextColor(Color.WHITE)
                btn_confirm.text = "\u521b\u5efa"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fullscreen(false)
                    title_bar.padding(top = statusBarHeight)
                }
            }
            // Same dark styling as the role mode, plus a "+" entry and preselection of the
            // interest's current avatar when interestManager returns one.
            TAG_MODIFY_HOLE_ICON -> {
                adapter.add("http://files.example/filesystem/5f3f6a2c759aca3019cc9c48")
                adapter.add("+")
                circleId?.let {
                    val interest = interestManager.getInterest(it)
                    if (interest != null) {
                        iv_header.loadImageForAvatar(interest.avatar)
                        adapter.selectedAvatar = interest.avatar
                        adapter.notifyDataSetChanged()
                    }
                }
                layout_content.setBackgroundResource(R.color.colorDarkBackground)
                tb_divider.setBackgroundResource(R.color.transparent)
                title_bar.setBackgroundResource(R.color.colorDarkBackground)
                title_bar.setTitleTextColor(Color.WHITE)
                title_bar.setLeftDrawableColor(Color.WHITE)
                title_bar.setTitleText("\u4fee\u6539\u6811\u6d1e")
                tv_hint.setTextColor(Color.WHITE)
                tv_hint_modify.setTextColor(Color.WHITE)
                btn_confirm.text = "\u786e\u5b9a"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fullscreen(false)
                    title_bar.padding(top = statusBarHeight)
                }
            }
        }
        // The branch is chosen by the same type value read in onCreate, so each mode maps to
        // exactly one action.
        btn_confirm.setOnClickListener {
            when (type) {
                TAG_CREATE_GROUP -> {
                    createCircle()
                }
                TAG_MODIFY_GROUP_ICON -> {
                    modifyCircle()
                }
                TAG_CREATE_ROLE -> {
                    createRole()
                }
                TAG_MODIFY_HOLE_ICON -> {
                    modifyHoleIcon()
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera, gallery or crop leaves the current
     * selection unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CAMERA -> {
                    // The camera result carries no Uri to rely on, so the file it was told to
                    // write, tempUri, is cropped.
                    clipImage(tempUri)
                }
                REQUEST_CODE_PHOTO -> {
                    // A gallery result without a Uri is ignored.
                    data?.data?.let {
                        clipImage(it)
                    }
                }
                REQUEST_CODE_CLIP -> {
                    // Every crop writes to the same path, so the image is loaded past the cache
                    // and the path itself is stored as the selection.
                    iv_header.loadImageWithoutCache(avatarFile.absolutePath)
                    adapter.selectedAvatar = avatarFile.absolutePath
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Runs on the global queue; a selection that is a local path to an existing file is replaced
     * by the upload's downloadUrl, or by "" when no media comes back. The update passes null as
     * its first argument and needs circleId, which only the circleId launch overload provides; the
     * success and failure toasts use the manager's message or a fixed fallback.
     */
    private fun modifyCircle() {
        showLoading()
        DispatchQueue.global.postRunnable {
            var avatar = adapter.selectedAvatar
            // A local file picked by the user must be uploaded before it can be used as avatar
            if (!avatar.isUrl() && avatar.hasFile()) {
                MediaUploader.INSTANCE.uploadMedia(File(avatar), null) { media, _ ->
                    avatar = media?.downloadUrl ?: ""
                }
            }
            circleManager.updateCircle(null, avatar, circleId!!) { success, msg ->
                dismissLoading()
                if (success) {
                    toast("\u4fee\u6539\u7fa4\u5934\u50cf\u6210\u529f")
                    finish()
                } else {
                    toast(msg ?: "\u4fee\u6539\u7fa4\u5934\u50cf\u5931\u8d25")
                }
            }
        }
    }

    /**
     * Mirrors modifyCircle, but targets interestManager and uses circleId as the interest id.
     */
    private fun modifyHoleIcon() {
        showLoading()
        DispatchQueue.global.postRunnable {
            var avatar = adapter.selectedAvatar
            if (!avatar.isUrl() && avatar.hasFile()) {
                MediaUploader.INSTANCE.uploadMedia(File(avatar), null) { media, _ ->
                    avatar = media?.downloadUrl ?: ""
                }
            }
            interestManager.updateInterest(null, avatar, circleId!!) { success, msg ->
                dismissLoading()
                if (success) {
                    toast("\u4fee\u6539\u6811\u6d1e\u5934\u50cf\u6210\u529f")
                    finish()
                } else {
                    toast(msg ?: "\u4fee\u6539\u6811\u6d1e\u5934\u50cf\u5931\u8d25")
                }
            }
        }
    }

    /**
     * Sends selectedAvatar as it stands, with no upload step, and treats the call as successful
     * only when a model comes back. RESULT_OK is set before finish so the caller started for a
     * result can react.
     */
    private fun createCircle() {
        showLoading()
        circleManager.createCircle(name, members, adapter.selectedAvatar) { success, model, msg ->
            dismissLoading()
            if (success && model != null) {
                setResult(Activity.RESULT_OK)
                finish()
                toast("\u521b\u5efa\u6210\u529f")
            } else {
                toast(msg ?: "\u521b\u5efa\u5931\u8d25")
            }
        }
    }

    /**
     * Success from the check with valid == false leads to creation; a failed check or a null or
     * true valid goes to the error branch instead.
     */
    private fun createRole() {
        showLoading()
        // The name is checked first; the hole is only created when it is not taken yet
        ApiHelper.INSTANCE.checkInterest(name) { success, valid, msg ->
            if (success && valid == false) {
                // The inner success and msg shadow the check's values and refer to the create call
                // only.
                interestManager.createInterest(name, null, adapter.selectedAvatar) { success, model, msg ->
                    dismissLoading()
                    if (success && model != null) {
                        setResult(Activity.RESULT_OK)
                        finish()
                        toast("\u521b\u5efa\u6210\u529f")
                    } else {
                        toast(msg ?: "\u521b\u5efa\u5931\u8d25")
                    }
                }
            } else {
                // This branch does UI work, so it is posted to the main queue; the toast shows the
                // server message or a fixed fallback.
                DispatchQueue.main.post {
                    dismissLoading()
                    toast(msg ?: "\u8fd9\u4e2a\u6811\u6d1e\u5df2\u7ecf\u6709\u4eba\u5c45\u4f4f\u4e86\uff0c\u53e6\u5916\u627e\u4e00\u4e2a\u5427")
                }
            }
        }
    }

    /**
     * The request codes tell the three results in onActivityResult apart. The extra keys are
     * private, so callers build intents only through the launch overloads, while the public tags
     * pick the mode.
     */
    companion object {
        private const val REQUEST_CODE_CAMERA = 1000
        private const val REQUEST_CODE_PHOTO = 1001
        private const val REQUEST_CODE_CLIP = 1002
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_MEMBERS = "extra_members"
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_CIRCLE_ID = "extra_circle_id"
        const val TAG_CREATE_GROUP = "tag_create_group"
        const val TAG_MODIFY_GROUP_ICON = "tag_modify_group_icon"
        const val TAG_CREATE_ROLE = "tag_create_role"
        const val TAG_MODIFY_HOLE_ICON = "tag_modify_hole_icon"
        /**
         * Sends only type and name; circleId and members stay unset.
         */
        fun launch(activity: Activity, type: String, name: String, requestCode: Int) {
            val intent = Intent(activity, ChatModifyGroupIconActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            intent.putExtra(EXTRA_NAME, name)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Also sends the member list, which createCircle forwards to circleManager.
         */
        fun launch(activity: Activity, type: String, name: String, members: ArrayList<String>, requestCode: Int) {
            val intent = Intent(activity, ChatModifyGroupIconActivity::class.java)
            intent.putExtra(EXTRA_NAME, name)
            intent.putExtra(EXTRA_TYPE, type)
            intent.putStringArrayListExtra(EXTRA_MEMBERS, members)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Started without a request code, so the RESULT_OK set by the create flows never reaches
         * this caller; the modify flows use this overload because it is the only one that sets
         * circleId.
         */
        fun launch(context: Context, type: String, circleId: String) {
            val intent = Intent(context, ChatModifyGroupIconActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }
    }
}
