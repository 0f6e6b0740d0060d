/*
 * Shows a file sent in a chat message. The message arrives as JSON in the launching intent and is
 * downloaded through MediaDownloader, while a progress listener updates a percentage, a byte
 * counter and a bar. Once downloaded, the file is previewed in an embedded TbsReaderView. If the
 * reader rejects the file type, a fallback icon, label and open button appear, and the button
 * hands the file to another app with a VIEW intent. The title bar's right action shares the file
 * with a SEND intent, and the SDK callbacks the activity implements are only logged.
 */
package com.velrito.turnover.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.ext
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.tempDir
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.media.MediaDownloader
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.model.message.originPath
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsReaderView

import java.io.File
import java.lang.ref.WeakReference

class ChatFileActivity : BaseActivity(), QbSdk.PreInitCallback, TbsReaderView.ReaderCallback {

    /**
     * Assigned in onCreate before any other method reads it; if the extra is missing or cannot be
     * parsed, the activity finishes without assigning it.
     */
    private lateinit var message: MessageModel
    /**
     * Created only in openFileWithBrowser after a successful download, so it stays null otherwise
     * and onDestroy uses a safe call.
     */
    private var readerView: TbsReaderView? = null
    /**
     * Keeps a strong reference to the listener, because message.callback holds it only through a
     * WeakReference and could otherwise lose it during the download.
     */
    private var progressListener: ((Int) -> Unit)? = null

    companion object {
        private const val TAG = "ChatFileActivity"
        private const val EXTRA_MESSAGE = "extra_message"

        /**
         * The message travels as a JSON string so onCreate can rebuild it with fromJson.
         */
        fun launch(context: Context, message: MessageModel) {
            val intent = Intent(context, ChatFileActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message.toJson())
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_file)

        val messageString: String? = intent.getStringExtra(EXTRA_MESSAGE)
        val message: MessageModel? = if (messageString != null) messageString.fromJson(MessageModel::class.java) else null
        // A missing extra and a failed parse both end here, before message is assigned.
        if (message == null) {
            finish()
            toast("此消息已不存在")
            return
        }
        this.message = message

        // Receives a percentage from 0 to 100 and posts every view update through runOnUiThread.
        // The size text scales fileSize by that percentage: a 2097152-byte file at 50 gives
        // 1048576, which size() renders as 1.0MB.
        val listener: (Int) -> Unit = {
            runOnUiThread {
                this.findViewById<TextView>(R.id.downloading).text = "正在下载${it}%"
                this.findViewById<TextView>(R.id.size).text = "${(message.media.file.fileSize * it / 100).size()}/${message.media.file.size}"
                this.findViewById<ProgressBar>(R.id.progress).progress = it
            }
        }
        this.progressListener = listener
        message.callback.netProgressChanged = WeakReference(listener)
        // Sets the starting state shown before the first progress callback arrives.
        this.findViewById<TextView>(R.id.downloading).text = "正在下载0%"
        this.findViewById<TextView>(R.id.size).text = "0KB/${message.media.file.size}"
        this.findViewById<ProgressBar>(R.id.progress).progress = 0
        this.findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            this.finish()
        }
        this.findViewById<TitleBar>(R.id.title_bar).setRightClickListener {
            // Can be tapped before the download finishes; share checks that the file exists and
            // shows a toast if it does not.
            this.share(File(message.originPath))
        }
        this.findViewById<TurnoverButton>(R.id.open).setOnClickListener {
            this.openFileWithInstalledApp(message.originPath)
        }
        // Starts X5 initialisation with this activity as the PreInitCallback, then starts the
        // download without waiting for the init callbacks.
        QbSdk.initX5Environment(this, this)

        // 下载文件
        this.download()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing when no reader was created, for example after a failed download.
        this.readerView?.onStop()
    }

    /**
     * Asks MediaDownloader to make the file local. On success with a path, the progress views are
     * hidden and the embedded reader is tried. On failure, the progress label shows a failure text
     * and a toast asks the user to check the network.
     */
    private fun download() {
        MediaDownloader.INSTANCE.prepareMessage(this.message) { success, originPath ->
            if (success && (originPath != null)) {
                this@ChatFileActivity.findViewById<TextView>(R.id.downloading).visibility = View.GONE
                this@ChatFileActivity.findViewById<TextView>(R.id.size).visibility = View.GONE
                this@ChatFileActivity.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                if (!this@ChatFileActivity.openFileWithBrowser(originPath)) {
                    this@ChatFileActivity.findViewById<ImageView>(R.id.unknown).visibility = View.VISIBLE
                    this@ChatFileActivity.findViewById<TextView>(R.id.label).visibility = View.VISIBLE
                    this@ChatFileActivity.findViewById<TurnoverButton>(R.id.open).visibility = View.VISIBLE
                }
            } else {
                this@ChatFileActivity.findViewById<TextView>(R.id.downloading).text = "下载失败"
                this@ChatFileActivity.toast("下载文件失败，请检查网络")
            }
        }
    }

    /**
     * 系统分享
     */
    private fun share(file: File) {
        if (file.exists()) {
            try {
                // The MIME type comes from message.describe6, not from the file name; a null or
                // empty result stops the share with a toast.
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.message.describe6)
                if (type.isNullOrEmpty()) {
                    // 没有可供打开的应用
                    toast("没有可供打开的应用")
                    return
                }

                val intent = Intent(Intent.ACTION_SEND)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uriForFile: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    uriForFile = FileProvider.getUriForFile(this, "com.velrito.turnover.fileprovider", file)
                } else {
                    uriForFile = Uri.fromFile(file)
                }
                intent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                intent.type = type
                this.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // 没有可供打开的应用
                toast("没有可供打开的应用")
            }
        } else {
            // 文件不存在
            toast("文件不存在")
        }
    }

    /**
     * Creates a fresh TbsReaderView on each call and asks preOpen whether it accepts the path's
     * extension. Only on true is the view added full-size to reader_layout and opened with the
     * file path and the temp directory. The result is returned so download can show the fallback
     * views.
     */
    private fun openFileWithBrowser(path: String): Boolean {
        this.readerView = TbsReaderView(this, this)
        val result = this.readerView!!.preOpen(path.ext(), false)
        if (result) {
            findViewById<FrameLayout>(R.id.reader_layout).let {
                it.addView(this.readerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                it.visibility = View.VISIBLE
            }
            val bundle = Bundle()
            bundle.putString("filePath", path)
            bundle.putString("tempPath", tempDir.absolutePath)
            this.readerView!!.openFile(bundle)
        }

        return result
    }

    // 第三方软件打开
    private fun openFileWithInstalledApp(path: String) {
        try {
            // Uses the same describe6-based MIME lookup as share. Unlike share, this path is not
            // checked for existence first.
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.message.describe6)
            if (type.isNullOrEmpty()) {
                // 没有可供打开的应用
                toast("没有可供打开的应用")
                return
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uriForFile: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                uriForFile = FileProvider.getUriForFile(this, "com.velrito.turnover.fileprovider", File(path))
            } else {
                uriForFile = Uri.parse("file://$path")
            }
            intent.setDataAndType(uriForFile, type)
            this.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // 没有可供打开的应用
            toast("没有可供打开的应用")
        }
    }

    /**
     * Formats a byte count. Below 1024 KB it gives whole kilobytes, truncated, so 1536 becomes
     * 1KB. From there up it gives megabytes with one decimal, so 1572864 becomes 1.5MB.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    fun Long.size(): String {
        val kb = this / 1024
        if (kb >= 1024) {
            return "${String.format("%.1f", this / 1024f / 1024f)}MB"
        }
        return "${kb}KB"
    }

    /**
     * The X5 and reader callbacks only write log lines; no state or UI depends on them.
     */
    override fun onCoreInitFinished() {
        L.i(TAG, "onCoreInitFinished")
    }

    override fun onViewInitFinished(p: Boolean) {
        L.i(TAG, "onViewInitFinished $p")
    }

    override fun onCallBackAction(p0: Int?, p1: Any?, p2: Any?) {
        L.i(TAG, "onCallBackAction $p0, $p1, $p2")
    }

}
