/*
 * Previews a captured photo or video. launch passes the path in the intent. onCreate shows a
 * looping VideoView for paths ending in mp4, in any letter case, and an image for any other path.
 * Cancel finishes without setting a result. Confirm sets RESULT_OK with a one-element path array
 * under the same key.
 */
package com.velrito.turnover.ui.capture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.ui.basic.BaseActivity

/**
 * 拍照/录像结果预览：确认后以 "tag_path" 返回路径，取消则返回 RESULT_CANCELED
 */
class CapturePreviewActivity : BaseActivity() {

    companion object {
        private const val TAG_PATH = "tag_path"

        fun launch(activity: Activity, path: String, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CapturePreviewActivity::class.java).putExtra(TAG_PATH, path), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture_preview)
        // A missing extra becomes an empty path, which takes the image branch.
        val path = intent.getStringExtra(TAG_PATH) ?: ""
        if (path.endsWith("mp4", true)) {
            findViewById<VideoView>(R.id.video).apply {
                visibility = View.VISIBLE
                setVideoPath(path)
                // Looping can only be set once the player is prepared, so it is set in this
                // listener.
                setOnPreparedListener { it.isLooping = true }
                start()
            }
        } else {
            findViewById<ImageView>(R.id.image).apply {
                visibility = View.VISIBLE
                loadImage(path)
            }
        }
        findViewById<View>(R.id.cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.confirm).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra(TAG_PATH, arrayOf(path)))
            finish()
        }
    }
}
