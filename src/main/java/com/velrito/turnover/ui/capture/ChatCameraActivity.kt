/*
 * Hosts a camera fragment. A tap takes a photo, and a long press records video for up to 16000 ms,
 * as passed to setMaxTime. The captured file goes to a preview screen, launched with the caller's
 * request code. When that preview returns RESULT_OK with a "tag_path" string array, the array is
 * handed back to the caller under TAG_CHAT_CAMERA_RESULT and this screen finishes. The request
 * code arrives in the launch intent and survives recreation through the saved state bundle.
 */
package com.velrito.turnover.ui.capture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.camera.CameraButton
import com.velrito.turnover.widget.camera.CameraButtonClickListener
import java.io.File

/**
 * 聊天里的拍照/录像界面
 * @property requestCode Int
 */
class ChatCameraActivity : BaseActivity() {

    companion object {

        /**
         * 拍照或录像的结果
         */
        const val TAG_CHAT_CAMERA_RESULT = "TAG_CHAT_CAMERA_RESULT"

        private const val TAG_REQUEST_CODE = "TAG_REQUEST_CODE"

        /**
         * 启动拍照/录像页面
         * @param context Activity
         * @param requestCode Int activity result requestcode
         */
        fun launch(context: Activity, requestCode: Int) {
            val intent = Intent(context, ChatCameraActivity::class.java)
            intent.putExtra(TAG_REQUEST_CODE, requestCode)
            // The same code is stored as an extra and used to start, so the caller's
            // onActivityResult and this screen's preview matching both rely on it.
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * request code
     */
    private var requestCode = 0

    private fun getArgument(savedInstanceState: Bundle?) {
        // A saved bundle wins over the intent, so a recreated screen keeps the code it saved in
        // onSaveInstanceState.
        savedInstanceState?.let {
            requestCode = it.getInt(TAG_REQUEST_CODE)
            return
        }
        // A missing extra yields 0.
        requestCode = intent.getIntExtra(TAG_REQUEST_CODE, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAG_REQUEST_CODE, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_camera)
        // This must run before any camera callback, because goPreview passes requestCode on.
        getArgument(savedInstanceState)

        val fragment = CameraCustomFragment.newInstance()
        val transaction = supportFragmentManager.beginTransaction()
        transaction
                .replace(R.id.fragment_container, fragment)
                .show(fragment).commit()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<CameraButton>(R.id.camera_button).setMaxTime(16000)
        findViewById<CameraButton>(R.id.camera_button).setLongClickEnable(true)
        findViewById<CameraButton>(R.id.camera_button).listener = object : CameraButtonClickListener {
            override fun onCameraButtonClick() {
                val file = File("jpg".tempPathForExt())
                showLoading()
                // On failure the second callback argument is shown as a toast, so it then carries
                // message text rather than a file path.
                fragment.takePicture(file) { ok, path ->
                    dismissLoading()
                    if (ok) {
                        goPreview(path)
                    } else {
                        toast(path)
                    }
                }
            }

            override fun onCameraButtonLongClickStart() {
                // The loading shown in onCameraButtonLongClickEnd is dismissed here, once the
                // recording result arrives after stopRecording. The UI work is wrapped in runMain.
                fragment.startRecording(File("mp4".tempPathForExt())) { ok, path ->
                    dismissLoading()
                    if (ok) {
                        runMain { goPreview(path) }
                    } else {
                        runMain { toast(path) }
                    }
                }
            }

            override fun onCameraButtonLongClickEnd() {
                Log.e("camera---", "长按结束")
                fragment.stopRecording()
                // Loading stays visible until the startRecording callback fires.
                showLoading()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the preview launched with this screen's own request code
        // is accepted.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayExtra("tag_path")
            if (result != null) {
                returnData(result)
                finish()
            }
        }
    }

    /**
     * 结果路径，可能是图片路径也可以视频路径，单个路径
     */
    fun goPreview(path: String) {
        // Reusing the caller's request code lets onActivityResult recognise the preview's reply.
        CapturePreviewActivity.launch(this, path, requestCode)
    }

    /**
     * 返回图片或视频路径
     */
    private fun returnData(path: Array<String>) {
        val intent = Intent()
        intent.putExtra(TAG_CHAT_CAMERA_RESULT, path)
        setResult(Activity.RESULT_OK, intent)
    }
}
