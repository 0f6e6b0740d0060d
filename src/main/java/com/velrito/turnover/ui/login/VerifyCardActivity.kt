/*
 * A screen that collects a photo of a card and submits it, either to create a new class or to
 * reapply for an existing one. The launch helper decides the mode: a class id selects reapply,
 * while a name plus student info selects create. One temp file is shared throughout. The camera
 * writes into it through tempUri, a gallery pick is scaled and saved into it, and the next button
 * checks that it exists before uploading it. Submission runs on the global queue: the file is
 * uploaded, then the create or reapply call runs, and its result closes the screen or shows a
 * toast.
 */
package com.velrito.turnover.ui.login

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.velrito.thirdparty.rpverify.RPVerifyAgent
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.getCompatUri
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.loadImageWithoutCache
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.save
import com.velrito.turnover.common.extension.tempPathForName
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.BitmapUtils
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.circle.createClass
import com.velrito.turnover.manager.media.MediaUploader
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.network.http.getBioVerifyToken
import com.velrito.turnover.network.http.reapplyClass
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import kotlinx.android.synthetic.main.activity_verify_card.*
import java.io.File

class VerifyCardActivity : BaseActivity() {

    /**
     * Set only by launchForReapply; when non-null, the next button takes the reapply branch and
     * className and studentInfo are ignored.
     */
    private var classId: String? = null
    private var className: String? = null
    private var studentInfo: StudentInfo? = null
    /**
     * The same path serves as camera output, as the save target for a scaled gallery image, and as
     * the upload source.
     */
    private val tempPath = "temp_card.jpg".tempPathForName()
    private val tempFile: File = File(tempPath)
    /**
     * Handed to the camera as EXTRA_OUTPUT, so the captured image lands in tempFile and not in the
     * result Intent.
     */
    private val tempUri: Uri = tempFile.getCompatUri()

    /**
     * Built once on first use; index 0 opens the camera, index 1 the gallery, and any other index
     * does nothing.
     */
    private val pickerDialog: SimplePickerDialog by lazy {
        SimplePickerDialog(this, "拍照", "从相册选择") {
            if (it == 0) {
                takePicture()
            } else if (it == 1) {
                choosePicture()
            }
        }
    }

    companion object {
        private const val EXTRA_CLASS_ID = "extra_class_id"
        private const val EXTRA_CLASS_NAME = "extra_class_name"
        private const val EXTRA_STUDENT_INFO = "extra_student_info"
        private const val REQUEST_CODE_CAMERA = 1000
        private const val REQUEST_CODE_PHOTO = 1001

        /**
         * No class id is put here, so this launch always ends in the createClass branch of the
         * next button.
         */
        fun launchForCreate(context: Context, name: String, info: StudentInfo) {
            val intent = Intent(context, VerifyCardActivity::class.java)
            intent.putExtra(EXTRA_CLASS_NAME, name)
            intent.putExtra(EXTRA_STUDENT_INFO, info)
            context.startActivity(intent)
        }

        /**
         * Only the class id is passed; className and studentInfo stay null in this mode.
         */
        fun launchForReapply(context: Context,
                             classId: String) {
            val intent = Intent(context, VerifyCardActivity::class.java)
            intent.putExtra(EXTRA_CLASS_ID, classId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_card)

        // Saved state wins over the Intent extras, so the mode survives recreation of the
        // activity.
        if (savedInstanceState != null) {
            classId = savedInstanceState.getString(EXTRA_CLASS_ID)
            className = savedInstanceState.getString(EXTRA_CLASS_NAME)
            studentInfo = savedInstanceState.getSerializable(EXTRA_STUDENT_INFO) as? StudentInfo
        } else {
            classId = intent.getStringExtra(EXTRA_CLASS_ID)
            className = intent.getStringExtra(EXTRA_CLASS_NAME)
            studentInfo = intent.getSerializableExtra(EXTRA_STUDENT_INFO) as? StudentInfo
        }

        // On Android M and above the window goes fullscreen, and the title bar is padded by the
        // status bar height to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(true)
            title_bar.padding(top = statusBarHeight)
        }
        title_bar.setLeftClickListener { finish() }

        school_card.setOnClickListener {
            pickerDialog.show()
        }

        btn_next.setOnClickListener {
            // Submission is gated only on the temp file existing; when it is missing, a toast is
            // shown and nothing is sent.
            if (!tempFile.exists()) {
                toast("请先上传证件照片")
                return@setOnClickListener
            }
            val id = classId
            val name = className
            val info = studentInfo
            // A class id takes priority over the other fields. If there is no id and either name
            // or info is null, the click does nothing.
            when {
                id != null -> reapplyClass(id, tempFile)
                name != null && info != null -> createClass(name, info, tempFile)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The strings are stored as Serializable values, and getString in onCreate reads them back
        // because each stored object is still a String.
        outState.putSerializable(EXTRA_CLASS_ID, classId)
        outState.putSerializable(EXTRA_CLASS_NAME, className)
        outState.putSerializable(EXTRA_STUDENT_INFO, studentInfo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancel is filtered out here; any other result code goes on to the branches below.
        if (resultCode == Activity.RESULT_CANCELED) return

        when (requestCode) {
            // The camera has already written tempPath, so the image is loaded straight from that
            // file.
            REQUEST_CODE_CAMERA -> {
                // 拍照之后直接设置图片即可
                iv_school_card.loadImageWithoutCache(tempPath)
                iv_school_card.visibility = View.VISIBLE
                checkNextButtonIsAvailable()
            }
            REQUEST_CODE_PHOTO -> {
                // 从相册获取之后缩小图片，保存到本地并显示
                val uri = data?.data ?: return
                // A missing Uri or stream ends handling silently, leaving the image view and next
                // button unchanged.
                val inputStream = contentResolver.openInputStream(uri) ?: return
                // The decode requests half the screen width in both dimensions; on a 1080 px wide
                // screen, for example, it asks for 540 by 540.
                val bitmap = BitmapUtils.decodeBitmap(inputStream.use { it.readBytes() },
                        screenWidth / 2, screenWidth / 2)
                // This overwrites the temp file, so the upload sends the scaled image instead of
                // the original.
                bitmap.save(tempPath)
                iv_school_card.setImageBitmap(bitmap)
                iv_school_card.visibility = View.VISIBLE
                checkNextButtonIsAvailable()
            }
        }
    }

    /**
     * The button is only ever enabled here, never disabled again, and this runs only after one of
     * the two image branches.
     */
    private fun checkNextButtonIsAvailable() {
        if (iv_school_card.visibility == View.VISIBLE) {
            btn_next.isEnabled = true
        }
    }

    private fun takePicture() {
        // The callback receives whether the camera permission was granted. On refusal a dialog is
        // shown and no camera is opened.
        requestPermissions(arrayOf<String>(Manifest.permission.CAMERA)) {
            if (it) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                intent.putExtra("return-data", true)
                startActivityForResult(intent, REQUEST_CODE_CAMERA)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("提示")
                        .setMessage("请打开相机权限")
                        .setPositiveButton("确定") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
            }
        }
    }

    private fun choosePicture() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_PHOTO)
    }

    /**
     * This fetches a token first. With success and a non-null token it starts verification, and
     * the verifier's code and message go to completion; otherwise completion gets null and the
     * error text or a fallback message.
     */
    private fun startBioVerify(completion: (String?, String?) -> Unit) {
        showLoading()
        ApiHelper.INSTANCE.getBioVerifyToken { result, token, error ->
            dismissLoading()
            val success = result == ApiResult.SUCCESSFUL
            DispatchQueue.main.post(Runnable {
                if (success && token != null) {
                    RPVerifyAgent.INSTANCE.start(this, token) { code, msg ->
                        completion(code, msg)
                    }
                } else {
                    completion(null, error ?: "进入活体检测失败")
                }
            })
        }
    }

    private fun createClass(className: String, studentInfo: StudentInfo, file: File) {
        showLoading()
        // The upload and the create call run off the main thread.
        DispatchQueue.global.postRunnable(Runnable {
                var imageUrl = ""
                if (file.exists()) {
                    MediaUploader.INSTANCE.uploadMedia(file, null) { model, _ ->
                        imageUrl = model?.downloadUrl ?: ""
                    }
                }

                // The image field gets whatever imageUrl holds once uploadMedia returns; it stays
                // an empty string when the file is gone or the model has no download URL.
                studentInfo.image = imageUrl

                circleManager.createClass(className, studentInfo,
                        "http://files.example/filesystem/5f3f6a2cecd7872f9b65b516") { success, model, msg ->
                    dismissLoading()
                    // Success needs both the flag and a non-null model. Then the finish screen
                    // opens, this activity closes, and an event is logged.
                    if (success && model != null) {
                        val intent = Intent(this, LoginFinishActivity::class.java)
                        startActivity(intent)
                        finish()
                        umengAgent.onEvent(this, "pv_test_num", "提交视频认证")
                    } else {
                        toast(msg ?: "创建班级失败")
                    }
                }
        })
    }

    private fun reapplyClass(classId: String, file: File) {
        showLoading()
        // The same upload step as createClass, but the URL goes to the reapply call together with
        // the class id.
        DispatchQueue.global.postRunnable(Runnable {
            var imageUrl = ""
            if (file.exists()) {
                MediaUploader.INSTANCE.uploadMedia(file, null) { model, _ ->
                    imageUrl = model?.downloadUrl ?: ""
                }
            }
            ApiHelper.INSTANCE.reapplyClass(classId, imageUrl) { success, msg ->
                DispatchQueue.main.post {
                    dismissLoading()
                    if (success) {
                        toast("审核已提交，请耐心等待")
                        // On success the screen closes after the toast. On failure it stays open
                        // so the user can try again.
                        finish()
                    } else {
                        toast(msg ?: "网络错误")
                    }
                }
            }
        })
    }
}
