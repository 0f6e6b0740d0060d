/*
 * Drives a chat screen whose subclass supplies the session and the loading of older messages.
 * onCreate opens the session with the session manager, wires the title bar, the input bar
 * callbacks and the message list, and registers on the EventBus. onDestroy saves the draft back
 * into the session, closes the session and unregisters, so the open and register calls in onCreate
 * are balanced there. Messages are sent through messageManager. Replies return only as EventBus
 * events keyed by session id, which keep the adapter and scroll position in sync. Pickers for
 * photos, camera, files and location report back through onActivityResult.
 */
package com.velrito.turnover.ui.interest

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.getFilePath
import com.velrito.turnover.common.extension.runIO
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.interest.isBanned
import com.velrito.turnover.model.interest.isMine
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.ChatCameraActivity
import com.velrito.turnover.ui.chat.adapter.ChatMessageAdapter
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import com.velrito.turnover.ui.map.MapLocationActivity
import com.velrito.turnover.ui.messaging.hole.HoleSettingActivity
import com.velrito.turnover.widget.MessagePopup
import com.velrito.turnover.widget.ResizeConstraintLayout
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.chat.ChatAudioRecordView
import com.velrito.turnover.widget.chat.ChatNavigationBar
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * 消息聊天页（树洞）：布局、输入栏、消息列表与发送
 */
abstract class MessageChatActivity : BaseActivity() {
    companion object {
        /**
         * Request codes tell apart the four pickers whose results arrive in onActivityResult; they
         * only need to be distinct from each other.
         */
        private const val REQUEST_CODE_PHOTO = 10001
        private const val REQUEST_CODE_CAMERA = 10002
        private const val REQUEST_CODE_FILE = 10003
        private const val REQUEST_CODE_LOCATION = 10004
    }

    /**
     * Read from onCreate onward, so a subclass must have it ready before super.onCreate returns
     * into this code.
     */
    internal abstract val session: MessageSession

    private val layoutMgr: LinearLayoutManager by lazy { LinearLayoutManager(this) }
    internal val adapter: ChatMessageAdapter by lazy(InterestChatAdapterProvider(this))
    /**
     * The lambda passed to the popup dismisses the input bar's panels, the same action as touching
     * the message list.
     */
    internal val popup: MessagePopup by lazy { MessagePopup(this) { findViewById<ChatNavigationBar>(R.id.nav_bar).touchOutside() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Paired with closeSession in onDestroy.
        sessionManager.openSession(session)

        findViewById<TitleBar>(R.id.title_bar).apply {
            // Falls back to a fixed title when the interest manager has no record for the target.
            setTitleText(interestManager.getInterest(session.target)?.name ?: "树洞")
            setLeftClickListener(View.OnClickListener { finish() })
            setRightClickListener(View.OnClickListener { HoleSettingActivity.launch(this@MessageChatActivity, session.target) })
        }
        findViewById<View>(R.id.invite_layout).visibility = View.GONE

        // Each time the keyboard opens, the list jumps to the newest message so it is not hidden.
        // The bar is told the keyboard state in both directions.
        findViewById<ResizeConstraintLayout>(R.id.root).listenKeyboardEvent { show, _ ->
            if (show) forceRollingToBottom()
            findViewById<ChatNavigationBar>(R.id.nav_bar).setKeyboardShown(show)
        }
        findViewById<ChatNavigationBar>(R.id.nav_bar).apply {
            setCallbacks({ content ->
                val err = messageManager.send(content, session)
                err?.let { toast(it.sendingDescription) }
                err == null
            }, { action -> handleRecordAction(action) }, { tool ->
                when (tool) {
                    1 -> GalleryActivity.launch(this@MessageChatActivity, REQUEST_CODE_PHOTO, showOrigin = true)
                    2 -> ChatCameraActivity.launch(this@MessageChatActivity, REQUEST_CODE_CAMERA)
                    6 -> MapLocationActivity.launch(this@MessageChatActivity, REQUEST_CODE_LOCATION)
                    5 -> try {
                        // No app may handle ACTION_GET_CONTENT for any type, so the launch is
                        // wrapped and a failure becomes a toast instead of a crash.
                        this@MessageChatActivity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_CODE_FILE)
                    } catch (e: Exception) {
                        toast("没有可供打开的应用")
                    }
                }
            }, { destroy -> session.destroy = destroy })
            setChatType(session.type)
            // Restores the input mode saved by onDestroy on the previous visit.
            inputType = session.lastInputType
            // After the bar has read its field frame's width (its own post), so a draft shows inside the frame.
            post { content = session.lastInput }
        }

        findViewById<RecyclerView>(R.id.message_list).apply {
            adapter = this@MessageChatActivity.adapter
            layoutManager = layoutMgr
            // A zero change duration stops the cross-fade when MESSAGE_UPDATE replaces an item in
            // place.
            itemAnimator?.changeDuration = 0
            // Returning false leaves the touch to the list, so scrolling still works while the
            // bar's panels close.
            setOnTouchListener { _, _ ->
                findViewById<ChatNavigationBar>(R.id.nav_bar).touchOutside()
                false
            }
        }
        // Pull to refresh asks the subclass for older messages. The returned Job is not awaited
        // here.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadBeforeMessages() }
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Draft text and input mode are written back so the next onCreate for this session can
        // restore them.
        session.lastInput = findViewById<ChatNavigationBar>(R.id.nav_bar).content
        session.lastInputType = findViewById<ChatNavigationBar>(R.id.nav_bar).inputType
        // Notifies listeners keyed on this session id before the session is closed.
        messageManager.notifySessionMessageChanged(session.id)
        sessionManager.closeSession(session)
        EventBus.getDefault().unregister(this)
    }

    abstract fun loadBeforeMessages(): Job

    /**
     * Action codes from the record button: 0 starts, 1 prepares to cancel, 2 cancels, 3 finishes.
     * Recording starts only if microphone permission is already held. Otherwise permission is
     * requested, and a denial shows a toast.
     */
    private fun handleRecordAction(action: Int) {
        val recordView = findViewById<ChatAudioRecordView>(R.id.record_view)
        when (action) {
            0 -> if (hasPermission(Manifest.permission.RECORD_AUDIO)) recordView.onStartRecord(session)
            else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { if (it) recordView.onCancelRecord() else toast("请打开麦克风权限") }
            1 -> recordView.onPrepareCancelRecord()
            2 -> recordView.onCancelRecord()
            3 -> recordView.onFinishRecord()
        }
    }

    internal fun handleImagePreview(message: MessageModel, index: Int) {
        // Opens the shared previewer at the tapped image, identified by message id, session id and
        // the message tag.
        SharedPreviewActivity.launch(this, message.id, index, message.sessionId, "TAG_TYPE_MESSAGE")
    }

    /**
     * 树洞创建者长按成员头像：禁言/解除禁言、踢出、封禁
     */
    internal fun handleAvatarLongClick(message: MessageModel) {
        // Does nothing when the interest is unknown, when the current user is not its creator, or
        // when the sender is the current account's own phone number.
        val interest = interestManager.getInterest(session.target) ?: return
        if (!interest.isMine() || message.sender == accountManager.currentAccount?.phone) return
        val isBanned = interest.isBanned(message.sender)
        // The first option toggles with the sender's current mute state. The chosen position is
        // handled by AvatarLongClickAction.
        SimplePickerDialog(this, if (isBanned) "解除禁言" else "禁言24小时", "踢出", "封禁",
            AvatarLongClickAction(this, isBanned, message, interest)).show()
    }

    internal fun forceRollingToBottom() {
        // Skipped on an empty list, where itemCount - 1 would be -1.
        if (adapter.itemCount > 0) {
            // A large negative offset puts the last item's top far above the list, so a message
            // taller than the screen is shown by its end, not its start.
            layoutMgr.scrollToPositionWithOffset(adapter.itemCount - 1, -10000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_CODE_PHOTO, REQUEST_CODE_CAMERA -> {
                // Gallery and camera return path arrays under different extra keys. A missing
                // array ends handling.
                val paths = data.getStringArrayExtra(if (requestCode == REQUEST_CODE_PHOTO) "TAG_SELECT_MODEL" else "TAG_CHAT_CAMERA_RESULT") ?: return
                val isOrigin = data.getBooleanExtra("TAG_IS_ORIGIN", false)
                // Media objects are built and sent off the main thread.
                runIO {
                    messageManager.send(paths.map {
                        // A path ending in "mp4" in any letter case, such as "clip.MP4", is sent
                        // as video. Every other path is sent as an image, original-size when the
                        // gallery's flag says so.
                        if (it.endsWith("mp4", true)) MediaFactory.createForVideo(it) else MediaFactory.createForImage(it, isOrigin)
                    }, session)
                }
            }
            REQUEST_CODE_FILE -> {
                // The picker returns a content Uri, which is turned into a file path before
                // checking.
                val path = data.data?.getFilePath(this)
                val file = File(path.orEmpty())
                when {
                    path.isNullOrEmpty() -> toast("未能获得文件路径")
                    // Files that are missing or empty are rejected before sending.
                    !file.exists() || file.length() == 0L -> toast("文件无效")
                    else -> messageManager.send(file, session)
                }
            }
            // The location screen returns one MediaModel, which is wrapped in a list to use the
            // same send call as media.
            REQUEST_CODE_LOCATION -> messageManager.send(listOf(data.getSerializableExtra("location") as MediaModel), session)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Events for any other session are dropped. The session id is carried in obj1 and the
        // payload in obj2.
        if (event.obj1 != session.id) return
        when (event.action) {
            "MESSAGE_LIST_ADD" -> {
                adapter.addAll(event.obj2 as List<MessageModel>)
                // New messages are appended at the end and the list scrolls to show them.
                forceRollingToBottom()
            }
            "MESSAGE_LIST_DELETE" -> (event.obj2 as List<MessageModel>).forEach { adapter.remove(it) }
            "MESSAGE_UPDATE" -> {
                // An update for a message not in the adapter gives index -1 and is ignored.
                val index = adapter.indexOf(event.obj2 as MessageModel)
                if (index >= 0) adapter.set(index, event.obj2 as MessageModel)
            }
        }
    }
}
