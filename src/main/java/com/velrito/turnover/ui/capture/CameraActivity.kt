/*
 * Runs a capture screen that takes a photo or records a video through CameraCustomFragment and
 * returns the file path to the caller as an activity result. launch passes the preview flag,
 * request code and video flag as extras, and onCreate reads them and wires the CameraButton and
 * CameraModeView listeners. The shared capture flag chooses between takePicture and the start/stop
 * recording pair. With preview on, the path goes to CapturePreviewActivity under the same request
 * code, and an OK result from it is forwarded as this activity's result before finishing.
 */
package com.velrito.turnover.ui.capture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.tempPathForExt
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.camera.CameraButton
import com.velrito.turnover.widget.camera.CameraButtonClickListener
import com.velrito.turnover.widget.camera.CameraModeSelectListener
import com.velrito.turnover.widget.camera.CameraModeView
import java.io.File

class CameraActivity : BaseActivity() {
    companion object {
        const val TAG_CAMERA_RESULT = "TAG_CAMERA_RESULT"
        private const val TAG_PREVIEW = "TAG_PREVIEW"
        private const val TAG_REQUEST_CODE = "TAG_REQUEST_CODE"
        private const val TAG_VIDEO_ENABLE = "TAG_VIDEO_ENABLE"
        fun launch(context: Activity, requestCode: Int, preview: Boolean = false, videoEnable: Boolean = true) {
            val intent = Intent(context, CameraActivity::class.java).apply {
                putExtra(TAG_PREVIEW, preview)
                putExtra(TAG_REQUEST_CODE, requestCode)
                putExtra(TAG_VIDEO_ENABLE, videoEnable)
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Created once per activity instance and placed into the container in onCreate; every capture,
     * recording and rebind call goes through it.
     */
    val fragment = CameraCustomFragment.newInstance()
    private var preview: Boolean = false
    private var requestCode: Int = 0
    /**
     * True means photo mode; the mode view's left and right selections switch it, and it decides
     * what a button tap and a cancelled preview do.
     */
    private var capture = true
    private var videoEnable = true
    private fun getFromIntent(savedInstanceState: Bundle?) {
        // Saved state takes priority over the intent, so a recreated activity keeps what
        // onSaveInstanceState wrote; with no saved state each field falls back to its extra or
        // default.
        preview = savedInstanceState?.getBoolean(TAG_PREVIEW, false) ?: intent.getBooleanExtra(TAG_PREVIEW, false)
        requestCode = savedInstanceState?.getInt(TAG_REQUEST_CODE) ?: intent.getIntExtra(TAG_REQUEST_CODE, 0)
        videoEnable = savedInstanceState?.getBoolean(TAG_VIDEO_ENABLE) ?: intent.getBooleanExtra(TAG_VIDEO_ENABLE, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(TAG_PREVIEW, preview)
        outState.putInt(TAG_REQUEST_CODE, requestCode)
        outState.putBoolean(TAG_VIDEO_ENABLE, videoEnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        getFromIntent(savedInstanceState)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .show(fragment)
            .commit()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<CameraButton>(R.id.camera_button).setLongClickEnable(false)
        findViewById<CameraButton>(R.id.camera_button).setMaxTime(16000)
        findViewById<CameraButton>(R.id.camera_button).listener = object : CameraButtonClickListener {
            override fun onCameraButtonClick() {
                // In photo mode a tap is ignored while a recording is running. In video mode the
                // first tap stops a running recording and returns, and only a tap with nothing
                // recording starts a new one.
                if (capture) {
                    if (fragment.isRecording()) {
                        return
                    }
                    takePicture()
                } else {
                    if (stopRecording()) {
                        return
                    }
                    startRecording()
                }

            }

            override fun onCameraButtonClickAnimateEnd() {
                // stopRecording does nothing and returns false when nothing is recording, so this
                // is harmless in photo mode.
                stopRecording()
            }
        }
        findViewById<CameraModeView>(R.id.camera_mode_view).videoEnable(videoEnable)
        findViewById<CameraModeView>(R.id.camera_mode_view).listener = object : CameraModeSelectListener {
            override fun onSelectLeft() {
                capture = true
                findViewById<CameraButton>(R.id.camera_button).setClickAnimate(false)
                // Leaving video mode stops any running recording, whose callback still delivers
                // its result.
                stopRecording()
                if (fragment.captureMode != 0) {
                    fragment.rebindCameraImage()
                }
            }

            override fun onSelectRight() {
                capture = false
                findViewById<CameraButton>(R.id.camera_button).setClickAnimate(true)
                if (fragment.captureMode != 1) {
                    fragment.rebindCameraVideo()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the code this activity holds is handled, which is also the code goPreview passes to
        // CapturePreviewActivity. An OK result with a "tag_path" array is forwarded unchanged; an
        // OK result without it neither finishes nor rebinds.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    it.getStringArrayExtra("tag_path")?.let { path ->
                        returnData(path)
                        finish()
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Backing out of the preview rebinds the camera for the current mode.
                if (capture) {
                    fragment.rebindCameraImage()
                } else {
                    fragment.rebindCameraVideo()
                }
            }
        }
    }

    private fun takePicture() {
        showLoading()
        // The loading indicator shown above is dismissed in the callback whether or not the
        // capture succeeds; on failure the result string is a message that is toasted.
        val file = File("jpg".tempPathForExt())
        fragment.takePicture(file) { success, result ->
            dismissLoading()
            if (success) {
                onTakePictureResult(result)
            } else {
                toast(result)
            }
        }
    }

    private fun onTakePictureResult(path: String) {
        if (preview) {
            goPreview(path)
        } else {
            // Without preview the single path is returned as a one-element array, the same shape
            // the preview result carries.
            returnData(arrayOf(path))
            finish()
        }
    }

    private fun stopRecording(): Boolean {
        if (fragment.isRecording()) {
            fragment.stopRecording()
            // The loading indicator stays up until the startRecording callback dismisses it.
            // Returning true tells the tap handler the tap was used to stop.
            showLoading()
            return true
        }
        return false
    }

    private fun startRecording() {
        fragment.startRecording(File("mp4".tempPathForExt())) { success, result ->
            dismissLoading()
            if (success) {
                // The result is handled through runMain because it may start an activity, set a
                // result and finish.
                runMain {
                    onRecordingResult(result)
                }
            } else {
                runMain {
                    toast(result)
                }
            }
        }
    }

    internal fun onRecordingResult(path: String) {
        if (preview) {
            goPreview(path)
        } else {
            returnData(arrayOf(path))
            finish()
        }
    }


    private fun goPreview(path: String) {
        CapturePreviewActivity.launch(this, path, requestCode)
    }

    /**
     * This only sets the result; each caller finishes the activity itself right after.
     */
    private fun returnData(path: Array<String>) {
        val intent = Intent().apply {
            putExtra(TAG_CAMERA_RESULT, path)
        }
        setResult(Activity.RESULT_OK, intent)
    }
}
