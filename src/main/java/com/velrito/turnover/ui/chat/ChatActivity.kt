/*
 * Runs one chat screen for a single session target and type. onCreate builds the session through
 * sessionManager, opens it, then fills the title bar, the input bar and (unless the circle is
 * disabled) the message list, and onDestroy writes the draft back and closes the session. Message
 * history is loaded in MainScope coroutines, while live changes arrive as EventBus events that are
 * filtered by session id and applied to the adapter. Tool picks leave through
 * startActivityForResult and come back in onActivityResult, where they become media sent through
 * messageManager. The resumed and needOpenAnonymous fields together hold back a switch to the
 * anonymous screen until the activity is in the foreground.
 */
package com.velrito.turnover.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.app.hubert.guide.core.Controller
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.ext
import com.velrito.turnover.common.extension.getFilePath
import com.velrito.turnover.common.extension.getLinks
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.audio.AudioPlayer
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.anonymousManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.anonymous.AnonymousStateModel
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.isManager
import com.velrito.turnover.model.isMine
import com.velrito.turnover.model.interest.includeMe
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.capture.ChatCameraActivity
import com.velrito.turnover.ui.chat.adapter.ChatMessageAdapter
import com.velrito.turnover.ui.chat.group_setting.ChatGroupSettingActivity
import com.velrito.turnover.ui.chat.messagerecord.ChatMessageRecordActivity
import com.velrito.turnover.ui.chat.setting.ChatSettingActivity
import com.velrito.turnover.ui.chat.setting.ChatStrangerSettingActivity
import com.velrito.turnover.ui.conference.ConferenceLauncher
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.dialog.SimplePickerDialog
import com.velrito.turnover.ui.gallery.GalleryActivity
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.ui.interest.InterestJoinActivity
import com.velrito.turnover.ui.login.VerifyCardActivity
import com.velrito.turnover.ui.map.MapLocationActivity
import com.velrito.turnover.ui.map.MapTargetActivity
import com.velrito.turnover.ui.messaging.hole.HoleSettingActivity
import com.velrito.turnover.ui.webview.BurnWebActivity
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.MessagePopup
import com.velrito.turnover.widget.ResizeConstraintLayout
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.TurnoverTextView
import com.velrito.turnover.widget.chat.ChatAudioRecordView
import com.velrito.turnover.widget.chat.ChatNavigationBar
import com.velrito.turnover.widget.chat.LightSwitchView
import com.velrito.turnover.widget.guide.guideManager
import com.tencent.mmkv.MMKV

import java.io.File
import java.util.Date

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 非匿名聊天页
 */
class ChatActivity : BaseActivity(), View.OnClickListener, CoroutineScope by MainScope() {
    /**
     * Holds the entry point plus the keys and request codes that are shared by launch, onCreate,
     * onSaveInstanceState and onActivityResult.
     */
    companion object {
        /**
         * Each request code sends one picker's result to its own branch in onActivityResult.
         */
        private const val REQUEST_CODE_PHOTO = 10001
        private const val REQUEST_CODE_CAMERA = 10002
        private const val REQUEST_CODE_FILE = 10003
        private const val REQUEST_CODE_LOCATION = 10004

        /**
         * The target and type keys are also used in the saved-instance bundle, so onCreate reads
         * both sources with the same names.
         */
        private const val EXTRA_CHAT_TARGET = "extra_chat_target"
        private const val EXTRA_CHAT_TYPE = "extra_chat_type"
        private const val EXTRA_MESSAGE_START_TIME = "extra_message_start_time"
        private const val EXTRA_SEND_MAKE_FRIEND = "extra_send_make_friend"

        /**
         * Only types 0, 1 and 3 start this screen, and any other type value, 2 included, does
         * nothing here. For type 1, if the current account is already a member of the target's
         * anonymous state, AnonymousChatActivity opens instead. For example, type 1 with the user
         * listed goes to the anonymous screen, and type 1 without the user comes here.
         */
        fun launch(context: Context, target: String, type: Int, startTime: Long? = null, makeFriend: Boolean = false) {
            when (type) {
                0,
                3,
                1 -> {
                    if (type == 1) {
                        // With no current account the membership check runs against the
                        // placeholder "error", which matches only if the members list holds that
                        // exact string.
                        val myself = accountManager.currentAccount?.phone ?: "error"
                        if (anonymousManager.getState(target).members.contains(myself)) {
                            AnonymousChatActivity.launch(context, target)
                            return
                        }
                    }
                    val intent = Intent(context, ChatActivity::class.java)
                    intent.putExtra(EXTRA_CHAT_TARGET, target)
                    intent.putExtra(EXTRA_CHAT_TYPE, type)
                    // The start time is added only when one is given, because setupMessageList
                    // uses hasExtra to tell "no start time" from any real value, 0 included.
                    startTime?.let {
                        intent.putExtra(EXTRA_MESSAGE_START_TIME, it)
                    }
                    intent.putExtra(EXTRA_SEND_MAKE_FRIEND, makeFriend)
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Assigned in onCreate before any setup method runs, and replaced as a whole on
     * "event_session_type_changed". Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var session: SessionModel

    private val layoutMgr: LinearLayoutManager by lazy { LinearLayoutManager(this) }
    internal val adapter: ChatMessageAdapter by lazy(ChatActivityAdapterInitializer(this))
    private val pickerDialog: SimplePickerDialog by lazy(ChatActivityPickerDialog(this))
    internal val popup: MessagePopup by lazy(ChatActivityPopup(this))

    /**
     * Lazy, so it captures the session object present at its first use. If the session is replaced
     * later by a type-change event, a launcher that already exists keeps the earlier object.
     */
    private val conferenceLauncher: ConferenceLauncher by lazy { ConferenceLauncher(this, this.session) }

    /**
     * Set only when the right light switch is visible at the end of onCreate. While its guide is
     * showing, onBackPressed swallows the back press.
     */
    private var guideController: Controller? = null

    /**
     * True between onResume and onPause. The anonymous-state event reads it to choose between
     * opening the anonymous screen now and deferring it.
     */
    private var resumed: Boolean = false
    /**
     * A deferred request to open the anonymous screen. onResume consumes it and clears it.
     */
    private var needOpenAnonymous: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // Prefers the saved bundle, then the launch intent, and falls back to an empty target when
        // both lack the key.
        val target = savedInstanceState?.getString(EXTRA_CHAT_TARGET) ?: intent.getStringExtra(EXTRA_CHAT_TARGET) ?: ""
        // Bundle.getInt returns 0 for a missing key, so with a saved bundle present the intent is
        // never consulted. onSaveInstanceState always writes the type.
        val type = savedInstanceState?.getInt(EXTRA_CHAT_TYPE) ?: intent.getIntExtra(EXTRA_CHAT_TYPE, 0)

        // createSession and openSession are paired with closeSession in onDestroy. Every setup
        // call below reads this session, so it must come first.
        session = sessionManager.createSession(target, type)
        sessionManager.openSession(this.session)

        // Only on a fresh start (no saved state), so recreating the activity does not send the
        // friend request again.
        if (savedInstanceState == null && session.type == ChatType.STRANGER && intent.getBooleanExtra(EXTRA_SEND_MAKE_FRIEND, false)) {
            sessionManager.accost.sendMakeFriend(this.session)
        }

        setupTitleBar()
        setupNavigationBar()
        // checkDisable shows a blocking dialog and returns true for an unusable circle. In that
        // case no adapter, scroll listener or initial load is set up.
        if (!checkDisable()) {
            setupMessageList()
        }

        val myself = accountManager.currentAccount?.phone ?: "error"
        // MMKV returns 0 for a missing key, so a user who never chose a mode gets speaker mode.
        // Any non-zero value selects receiver mode.
        val mode = MMKV.mmkvWithID(myself).decodeInt("AudioPlayMode")
        if (mode == 0) {
            AudioPlayer.INSTANCE.changeToSpeakerMode()
        } else {
            AudioPlayer.INSTANCE.changeToReceiverMode()
        }

        // Paired with the unregister in onDestroy. Events arrive on the main thread, as onEventBus
        // declares.
        EventBus.getDefault().register(this)

        // setupTitleBar has already set this switch's visibility for circle chats, so the guide
        // appears only when the right switch is shown.
        val switch = findViewById<LightSwitchView>(R.id.right_light_switch)
        if (switch.visibility == View.VISIBLE) {
            this.guideController = guideManager.showLightSwitchGuide(this)
        }
    }

    override fun onResume() {
        super.onResume()

        this.resumed = true

        // The anonymous screen is launched here rather than from the event when the event arrived
        // while paused. The flag is cleared after openAnonymous, which also finishes this
        // activity.
        if (this.needOpenAnonymous) {
            openAnonymous()
            this.needOpenAnonymous = false
        }
    }

    override fun onPause() {
        super.onPause()

        this.resumed = false
    }

    /**
     * Saves the current session's target and type, which can differ from the launch extras after a
     * type-change event.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_CHAT_TARGET, this.session.target)
        outState.putInt(EXTRA_CHAT_TYPE, this.session.type)
    }

    /**
     * Back first closes nothing while the guide shows, then leaves check mode if it is on, and
     * only otherwise performs the default back action.
     */
    override fun onBackPressed() {
        if (this.guideController?.isShowing == true) {
            return
        }
        if (adapter.isCheckMode) {
            setCheckMode(false, null)
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The draft text and input type are stored on the session before it is closed, so
        // setupNavigationBar can restore them the next time this session opens.
        session.lastInput = this.findViewById<ChatNavigationBar>(R.id.nav_bar).content
        session.lastInputType = this.findViewById<ChatNavigationBar>(R.id.nav_bar).inputType
        // Notifies listeners of the session's id so they can pick up the saved draft and last
        // state.
        messageManager.notifySessionMessageChanged(session.id)
        sessionManager.closeSession(this.session)
        AudioPlayer.INSTANCE.stop()

        EventBus.getDefault().unregister(this)
        // Cancels the MainScope coroutines, so load routines that are still pending never touch
        // the destroyed views.
        this.cancel()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tb_left -> finish()
            // Chooses the settings screen by session type 0 to 3. Any other type opens nothing.
            R.id.tb_right -> {
                when (this.session.type) {
                    0 -> {
                        ChatSettingActivity.launch(this, this.session.id, this.session.target)
                    }
                    1 -> {
                        ChatGroupSettingActivity.launch(this, this.session.target)
                    }
                    2 -> {
                        HoleSettingActivity.launch(this, this.session.target)
                    }
                    3 -> {
                        ChatStrangerSettingActivity.launch(this, this.session.target)
                    }
                }
            }
            R.id.invite -> {
                if (this.session.type == ChatType.STRANGER) {
                    // sendMakeFriend returns a nullable string, and a non-null result is shown as
                    // a toast.
                    sessionManager.accost.sendMakeFriend(this.session)?.run {
                        toast(this)
                    }
                }
            }
            // Forwards the ids of the checked messages and leaves check mode. If nothing is
            // checked, it only shows a toast and stays in check mode.
            R.id.multi_forward -> {
                val models = adapter.checkedMessages.map { it.id } as ArrayList<String>
                if (models.isNotEmpty()) {
                    ChatForwardActivity.launchForMessage(this, models)
                    setCheckMode(false, null)
                } else {
                    toast("未选中任何消息")
                }
            }
            // Deletes the checked messages through messageManager and leaves check mode. If
            // nothing is checked, it only shows a toast.
            R.id.multi_delete -> {
                if (adapter.checkedMessages.isNotEmpty()) {
                    messageManager.delete(adapter.checkedMessages)
                    setCheckMode(false, null)
                } else {
                    toast("未选中任何消息")
                }
            }
            R.id.multi_cancel -> setCheckMode(false, null)
        }
    }

    /**
     * Also re-run by the circle-info and anonymous start/end events, so each call sets the
     * listeners, title and switch visibility again from current data.
     */
    private fun setupTitleBar() {
        this.findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(this)
        this.findViewById<TitleBar>(R.id.title_bar).setRightClickListener(this)
        when (session.type) {
            0 -> {
                friendManager.getFriend(session.target).run {
                    this@ChatActivity.findViewById<TitleBar>(R.id.title_bar).setTitleText(this.displayName)
                }
            }
            1 -> {
                // A null circle gives the title "群组", and both switches are hidden through the
                // else branch.
                circleManager.getCircle(session.target).apply {
                    this@ChatActivity.findViewById<TitleBar>(R.id.title_bar).setTitleText(this?.name ?: "群组")

                    val myself = accountManager.currentAccount?.phone ?: "error"

                    // Both switches appear only when the circle exists and allows anonymous mode.
                    // The left one is added only for managers, and its callback passes false while
                    // the right one passes true.
                    if (this != null && anonymousManager.canAnonymous(this)) {
                        if (this.isManager(myself)) {
                            this@ChatActivity.findViewById<LightSwitchView>(R.id.left_light_switch).apply {
                                visibility = View.VISIBLE
                                isSelected = true
                                switchCallback = {
                                    anonymousManager.openAnonymous(session, false)
                                }
                            }
                        }
                        this@ChatActivity.findViewById<LightSwitchView>(R.id.right_light_switch).apply {
                            visibility = View.VISIBLE
                            isSelected = true
                            switchCallback = {
                                umengAgent.onEvent(this@ChatActivity, "light_num", "使用次数")
                                anonymousManager.openAnonymous(session, true)
                            }
                        }
                    } else {
                        this@ChatActivity.findViewById<LightSwitchView>(R.id.left_light_switch).visibility = View.GONE
                        this@ChatActivity.findViewById<LightSwitchView>(R.id.right_light_switch).visibility = View.GONE
                    }
                }
            }
            // A type 3 chat also refreshes the invite bar, which stays visible only for a stranger
            // session with accost type 0.
            3 -> {
                friendManager.getFriend(session.target).run {
                    this@ChatActivity.findViewById<TitleBar>(R.id.title_bar).setTitleText(this.displayName)
                }
                refreshInviteLayout()
            }
        }
    }

    private fun setupNavigationBar() {
        // When the keyboard opens, the list is scrolled to its last message so the newest text
        // stays above the input.
        this.findViewById<ResizeConstraintLayout>(R.id.root).listenKeyboardEvent { show, _ ->
            if (show) {
                forceRollingToBottom()
            }
            this.findViewById<ChatNavigationBar>(R.id.nav_bar).setKeyboardShown(show)
        }

        // The four callbacks are, in order: send text, record action, tool pick, and the destroy
        // setting, which is stored straight on the session.
        this.findViewById<ChatNavigationBar>(R.id.nav_bar).setCallbacks(
            { content ->
                sendTextMessage(content)
            },
            { action ->
                handleRecordAction(action)
            },
            { tool ->
                launchToolUI(tool)
            },
            { destroy ->
                session.destroy = destroy
            }
        )
        this.findViewById<ChatNavigationBar>(R.id.nav_bar).apply {
            setChatType(session.type)
            // The input type is restored at once, while the draft text is restored in the posted
            // block below.
            inputType = this@ChatActivity.session.lastInputType
            // After the bar has read its field frame's width (its own post), so a draft shows inside the frame.
            post { content = this@ChatActivity.session.lastInput }
        }

        // The three multi-select buttons are routed through onClick.
        this.findViewById<TurnoverTextView>(R.id.multi_forward).setOnClickListener(this)
        this.findViewById<TurnoverTextView>(R.id.multi_delete).setOnClickListener(this)
        this.findViewById<TurnoverTextView>(R.id.multi_cancel).setOnClickListener(this)
    }

    private fun setupMessageList() {
        this.findViewById<RecyclerView>(R.id.message_list).apply {
            adapter = this@ChatActivity.adapter
            layoutManager = this@ChatActivity.layoutMgr
            // A zero change duration stops the set, status and progress updates from cross-fading
            // rows.
            itemAnimator?.changeDuration = 0
            this@ChatActivity.findViewById<RecyclerView>(R.id.message_list).addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // When scrolling stops with the last row visible, later messages are loaded.
                    // This matters when the list was opened at a start time instead of at the end.
                    if (layoutMgr.itemCount != 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (layoutMgr.findLastVisibleItemPosition() != layoutMgr.itemCount - 1) {
                            return
                        }
                        loadAfterMessages()
                    }
                }
            })
            // Any touch on the list collapses the input bar's panels. Returning false leaves
            // scrolling and clicks to the list.
            this@ChatActivity.findViewById<RecyclerView>(R.id.message_list).setOnTouchListener(object: View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    this@ChatActivity.findViewById<ChatNavigationBar>(R.id.nav_bar).touchOutside()
                    return false
                }
            })
        }

        // Pulling down loads older messages, anchored on the first message in the adapter.
        this.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadBeforeMessages()
            }
        })

        // getLongExtra's default of 0 is never used, because the value is read only when hasExtra
        // is true. Otherwise null asks for the default load.
        val startTime = if (this.intent.hasExtra(EXTRA_MESSAGE_START_TIME)) {
            this.intent.getLongExtra(EXTRA_MESSAGE_START_TIME, 0)
        } else {
            null
        }
        loadMessages(startTime)
    }

    private fun loadMessages(startTime: Long? = null) {
        // Runs on MainScope, which uses the main dispatcher.
        launch { loadMessagesRoutine(startTime) }
    }

    private fun loadBeforeMessages() {
        // With an empty list there is no anchor message, so the refresh spinner is stopped at
        // once.
        if (adapter.getItemCount() > 0) {
            val firstMessage = adapter.getItems().first()
            launch { loadBeforeMessagesRoutine(firstMessage) }
        } else {
            this.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        }
    }

    private fun loadAfterMessages() {
        if (adapter.getItemCount() > 0) {
            val lastMessage = adapter.getItems().last()
            // The end is detected by equal sendTime with the session's last message, not by id. If
            // both sendTime values are 100, nothing more is loaded.
            if (this.session.lastMessage?.sendTime == lastMessage.sendTime) {
                // already in the end
                return
            }
            launch { loadAfterMessagesRoutine(lastMessage) }
        }
    }

    /**
     * Returns false and shows the error's sendingDescription when messageManager reports a
     * failure, and returns true otherwise. The result goes back to the navigation bar's send
     * callback.
     */
    private fun sendTextMessage(content: String): Boolean {
        val err = messageManager.send(content, session)
        if (err != null) {
            toast(err.sendingDescription)
            return false
        }
        return true
    }

    /**
     * Null or empty selections are ignored. Media models are built on Dispatchers.IO. A path whose
     * extension is "mp4" in any case, such as "a.MP4", becomes a video, and every other path
     * becomes an image that carries the original-quality flag.
     */
    private fun sendPhotoMessage(paths: Array<String>?, isOrigin: Boolean) {
        if (paths.isNullOrEmpty()) {
            return
        }
        launch(Dispatchers.IO) {
            val models = paths.map {
                when {
                    it.ext().equals("mp4", true) -> MediaFactory.createForVideo(it)
                    else -> MediaFactory.createForImage(it, isOrigin)
                }
            }
            messageManager.send(models, session)
        }
    }

    /**
     * Rejects a missing path, a file that does not exist, or a zero-length file, each with its own
     * toast, before sending the File.
     */
    private fun sendFileMessage(path: String?) {
        if (path.isNullOrEmpty()) {
            toast("未能获得文件路径")
            return
        }
        val file = File(path)
        if (!file.exists() || file.length() == 0L) {
            toast("文件无效")
            return
        }
        messageManager.send(file, session)
    }

    /**
     * Action 0 stops playback and starts recording only if the microphone permission is already
     * held. When the permission is granted through the request, onCancelRecord runs, so that press
     * does not record. A denial shows a dialog. Actions 1, 2 and 3 map to prepare-cancel, cancel
     * and finish.
     */
    private fun handleRecordAction(action: Int) {
        when (action) {
            0 -> {
                AudioPlayer.INSTANCE.stop()
                if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    this.findViewById<ChatAudioRecordView>(R.id.record_view).onStartRecord(this.session)
                } else {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                        if (!it) {
                            CustomDialog(this).apply {
                                setTitle("提示")
                                setMessage("请打开麦克风权限")
                                setConfirmListener("确定")
                            }.show()
                        } else {
                            this.findViewById<ChatAudioRecordView>(R.id.record_view).onCancelRecord()
                        }
                    }
                }
            }
            1 -> {
                this.findViewById<ChatAudioRecordView>(R.id.record_view).onPrepareCancelRecord()
            }
            2 -> {
                this.findViewById<ChatAudioRecordView>(R.id.record_view).onCancelRecord()
            }
            3 -> {
                this.findViewById<ChatAudioRecordView>(R.id.record_view).onFinishRecord()
            }
        }
    }

    /**
     * Tools 1, 2, 5 and 6 open pickers whose results return through the matching request codes.
     * Tool 3 needs checkAuth to pass and then asks for confirmation. Tool 4 shows the picker for
     * session type 0, starts a conference for type 1, and does nothing for other types.
     */
    private fun launchToolUI(tool: Int) {
        when (tool) {
            1 -> GalleryActivity.launch(this, REQUEST_CODE_PHOTO, showOrigin = true)
            2 -> ChatCameraActivity.launch(this, REQUEST_CODE_CAMERA)
            6 -> MapLocationActivity.launch(this, REQUEST_CODE_LOCATION)
            3 -> {
                if (this.checkAuth()) {
                    CustomDialog(this).apply {
                        setTitle("里世界与Ta将构建链接", R.drawable.svg_vision_invite_link)
                        setHint("对方开启里世界邀请后会自动成为好友")
                        setConfirmListener("确定") {
                            sessionManager.accost.sendVisionInvite(session)
                        }
                        setCancelListener("取消")
                    }.show()
                }
            }
            4 -> {
                when (this.session.type) {
                    0 -> pickerDialog.show()
                    1 -> conferenceLauncher.startConference()
                }
            }
            5 -> {
                // startActivityForResult throws when no app can handle GET_CONTENT, and that
                // exception is turned into a toast.
                try {
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.setType("*/*")
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    startActivityForResult(i, REQUEST_CODE_FILE)
                } catch (e: Exception) {
                    toast("没有可供打开的应用")
                }
            }
        }
    }

    /**
     * Called on creation, on type changes and on every added-message batch, so the
     * remaining-message count stays current. A negative count is clamped, so -2 shows "还能撩0句". The
     * button is enabled only when canSendFriendRequest allows it.
     */
    private fun refreshInviteLayout() {
        if (session.type == ChatType.STRANGER) {
            val accost = sessionManager.accost
            if (accost.getAccostType(this.session.target) == 0) {
                val count = max(0, accost.getMessageCount(this.session.target))
                this.findViewById<LinearLayout>(R.id.invite_layout).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.invite_hint).text = "还能撩${count}句"
                this.findViewById<TurnoverButton>(R.id.invite).isEnabled = accost.canSendFriendRequest(session)
                this.findViewById<TurnoverButton>(R.id.invite).setOnClickListener(this)
            } else {
                this.findViewById<LinearLayout>(R.id.invite_layout).visibility = View.GONE
            }
        } else {
            this.findViewById<LinearLayout>(R.id.invite_layout).visibility = View.GONE
        }
    }

    private fun openAnonymous() {
        AnonymousChatActivity.launch(this, session.target)
        // A transition of 0,0 makes the switch appear in place, and finish keeps back navigation
        // from returning to this screen.
        this.overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Each branch acts only on RESULT_OK with non-null data, and reads the extra keys that its own
     * picker returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PHOTO -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    sendPhotoMessage(
                        data.getStringArrayExtra("TAG_SELECT_MODEL"),
                        data.getBooleanExtra("TAG_IS_ORIGIN", false)
                    )
                }
            }
            REQUEST_CODE_CAMERA -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    sendPhotoMessage(
                        data.getStringArrayExtra("TAG_CHAT_CAMERA_RESULT"),
                        false
                    )
                }
            }
            REQUEST_CODE_FILE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A URI that cannot be resolved to a path gives null, and sendFileMessage
                    // reports that null with a toast.
                    val path = data.data?.let { it.getFilePath(this) }
                    sendFileMessage(path)
                }
            }
            REQUEST_CODE_LOCATION -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val media = data.getSerializableExtra("location") as MediaModel
                    messageManager.send(listOf(media), session)
                }
            }
        }
    }

    /**
     * Every branch first checks that the event concerns this session. Some compare by session id,
     * some by target, and some by the circle id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_session_deleted" -> {
                val session = event.obj1 as? SessionModel
                if (session?.id == this.session.id) {
                    finish()
                }
            }
            "event_session_cleaned" -> {
                loadMessages()
            }
            "event_session_type_changed" -> {
                // Replaces the session with the new object and updates the invite bar and the
                // input bar's chat type. The title bar is not rebuilt here.
                val sessionObj = event.obj1 as? SessionModel
                val target = sessionObj?.target
                if (sessionObj != null && target == session.target) {
                    session = sessionObj
                    refreshInviteLayout()
                    this.findViewById<ChatNavigationBar>(R.id.nav_bar).setChatType(session.type)
                }
            }
            "event_circle_info_changed" -> {
                if (this.session.type == ChatType.CIRCLE) {
                    (event.obj1 as? CircleModel)?.run {
                        if (this.id == this@ChatActivity.session.target) {
                            this@ChatActivity.setupTitleBar()
                        }
                    }
                }
            }
            "event_friend_list_deleted" -> {
                // Finishes as soon as any deleted friend's id matches the target, and the return
                // skips the rest of the list.
                if (this.session.type == ChatType.FRIEND) {
                    (event.obj1 as? List<FriendModel>)?.forEach {
                        if (this.session.target == it.id) {
                            this.finish()
                            return
                        }
                    }
                }
            }
            "event_anonymous_start", "event_anonymous_end" -> {
                // Start and end share one branch. The Boolean in obj1, not the action name,
                // chooses which toast is shown.
                if (this.session.type == ChatType.CIRCLE) {
                    (event.obj1 as? Boolean)?.let {
                        this.setupTitleBar()
                        toast(if (it) "熄灯时段已到，您可以使用熄灯模式" else "熄灯时段已结束，您已退出熄灯模式")
                    }
                }
            }
            "event_anonymous_state_changed" -> {
                if (this.session.type == ChatType.CIRCLE) {
                    (event.obj1 as? AnonymousStateModel)?.run {
                        if (this.id == this@ChatActivity.session.target) {
                            val myself = accountManager.currentAccount?.phone ?: "error"
                            // When resumed, a user who is a member opens the anonymous screen now.
                            // When paused, the pending flag is set to current membership, so a
                            // later event that no longer lists the user clears a pending open.
                            if (this@ChatActivity.resumed) {
                                if (this.members.contains(myself)) {
                                    this@ChatActivity.openAnonymous()
                                }
                            } else {
                                this@ChatActivity.needOpenAnonymous = this.members.contains(myself)
                            }
                        }
                    }
                }
            }
            "MESSAGE_LIST_ADD" -> {
                // obj1 carries the session id and obj2 the list, and the comparison uses equals.
                if (event.obj1 == this.session.id) {
                    handleAddMessages(event.obj2 as List<MessageModel>)
                }
            }
            "MESSAGE_LIST_DELETE" -> {
                if (event.obj1 == this.session.id) {
                    handleDelMessages(event.obj2 as List<MessageModel>)
                }
            }
            "MESSAGE_UPDATE" -> {
                if (event.obj1 == this.session.id) {
                    handleUpdateMessage(event.obj2 as MessageModel)
                }
            }
            "MESSAGE_BURN" -> {
                if (event.obj1 == this.session.id) {
                    handleBurnMessage(event.obj2 as MessageModel)
                }
            }
            "MESSAGE_STATUS_CHANGED" -> {
                (event.obj1 as MessageModel).apply {
                    if (this.sessionId == this@ChatActivity.session.id) {
                        handleMessageStatusChanged(this)
                    }
                }
            }
            "MESSAGE_UPLOAD_PROGRESS_CHANGED" -> {
                (event.obj1 as MessageModel).apply {
                    if (this.sessionId == this@ChatActivity.session.id) {
                        handleMessageUpdateProgressChanged(this)
                    }
                }
            }
        }
    }

    /**
     * Refreshes the invite bar even for an empty batch. Only the first new message is compared: if
     * its time is at or before the current last one, everything is merged and re-sorted by
     * sendTime, otherwise the batch is appended. For example, with a last message at 100, a batch
     * starting at 90 is merged and one at 120 is appended. The list always scrolls to the bottom
     * afterwards.
     */
    private fun handleAddMessages(newMessages: List<MessageModel>) {
        refreshInviteLayout()
        if (newMessages.isEmpty()) {
            return
        }
        val messages = adapter.getItems()
        if (messages.isNotEmpty() && newMessages[0].sendTime <= messages.last().sendTime) {
            messages.addAll(newMessages)
            messages.sortBy { it.sendTime }
            adapter.reset(messages)
        } else {
            adapter.addAll(newMessages)
        }
        forceRollingToBottom()
    }

    private fun handleDelMessages(delMessages: List<MessageModel>) {
        delMessages.forEach {
            adapter.remove(it)
        }
    }

    /**
     * Replaces the row only when the adapter already holds the message. Unknown messages are
     * ignored.
     */
    private fun handleUpdateMessage(message: MessageModel) {
        val index = adapter.indexOf(message)
        if (index >= 0) {
            adapter.set(index, message)
        }
    }

    private fun handleBurnMessage(message: MessageModel) {
        adapter.burnMessage(message)
    }

    /**
     * Updates only a holder that is currently laid out. A row that is off screen or not a
     * MessageHolder is not touched here.
     */
    private fun handleMessageStatusChanged(message: MessageModel) {
        val index = adapter.indexOf(message)
        if (index >= 0) {
            (this.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(index) as? ChatMessageAdapter.MessageHolder)?.apply {
                setStatus(message.status)
            }
        }
    }

    /**
     * Message types 1 and 2 update an ImageHolder, type 8 updates an ImageGroupHolder, and other
     * types are ignored.
     */
    private fun handleMessageUpdateProgressChanged(message: MessageModel) {
        val index = adapter.indexOf(message)
        if (index >= 0) {
            when (message.type) {
                1, 2 -> {
                    (this.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(index) as? ChatMessageAdapter.ImageHolder)?.apply {
                        setProgress(message)
                    }
                }
                8 -> {
                    (this.findViewById<RecyclerView>(R.id.message_list).findViewHolderForAdapterPosition(index) as? ChatMessageAdapter.ImageGroupHolder)?.apply {
                        setProgress(message)
                    }
                }
            }
        }
    }

    internal fun handleMessageClick(message: MessageModel) {
        // Destroyed messages do nothing on click, whatever their type.
        if (message.isDestroyed()) {
            // message has destroyed
            return
        }
        when (message.type) {
            // Opens the first link found in the content, together with the message id. Content
            // with no link does nothing.
            7 -> {
                val content = message.content
                val links = content?.getLinks()
                val link = if (!links.isNullOrEmpty()) links.first() else null
                if (!link.isNullOrEmpty()) {
                    BurnWebActivity.launch(this, link, message.id)
                }
            }
            5 -> {
                val isCaller = message.describe1?.toInt() ?: 0
                // An isCaller value of 2 starts no call, and any other value, 0 when describe1 is
                // null, is passed to callRTC.
                if (isCaller != 2) {
                    rtcManager.callRTC(this, session.target, isCaller, false)
                }
            }
            14 -> {
                showLoading()
                // On success the message is updated with the current true time. On failure the
                // server message is shown, or a default text if there is none.
                sessionManager.accost.makeFriend(message.sender) {
                    success, msg ->
                    dismissLoading()
                    if (success) {
                        messageManager.update(message, Date().trueTime)
                    } else {
                        toast(msg ?: "添加失败")
                    }
                }
            }
            15 -> {
                showLoading()
                // Same flow as the case above, except that a success also opens the sender's world
                // screen.
                friendManager.handleVisionInvite(message.sender) {
                    success, msg ->
                    dismissLoading()
                    if (success) {
                        messageManager.update(message, Date().trueTime)
                        OtherWorldActivity.launch(this, message.sender, false)
                    } else {
                        toast(msg ?: "开启失败")
                    }
                }
            }
            -2, -1 -> {
                // describe6 is parsed leniently, so a missing or non-numeric value matches no case
                // and nothing happens. Case 1 fills the input with describe1, case 2 sends a
                // friend request in a stranger chat, and case 5 joins the conference.
                when (message.describe6?.toIntOrNull()) {
                    1 -> {
                        message.describe1?.run {
                            this@ChatActivity.findViewById<ChatNavigationBar>(R.id.nav_bar).content = this
                        }
                    }
                    2 -> {
                        if (session.type == ChatType.STRANGER) {
                            sessionManager.accost.sendMakeFriend(session)?.run {
                                toast(this)
                            }
                        }
                    }
                    5 -> {
                        conferenceLauncher.joinConference()
                    }
                }
            }
            16 -> {
                // describe2 "0", "1" and "2" open a world, a circle and an interest for the id in
                // describe1. A null describe1 does nothing.
                when (message.describe2) {
                    "0" -> {
                        message.describe1?.run {
                            OtherWorldActivity.launch(this@ChatActivity, this)
                        }
                    }
                    "1" -> {
                        message.describe1?.run {
                            showLoading()
                            circleManager.getCircle(this, completion = ChatActivityHandleMessageClickLambda(this, this@ChatActivity))
                        }
                    }
                    "2" -> {
                        message.describe1?.run {
                            showLoading()
                            // A null interest only hides the loading view. includeMe chooses
                            // between the interest chat and the join screen.
                            interestManager.getInterest(this) {
                                dismissLoading()
                                if (it != null) {
                                    if (it.includeMe) {
                                        InterestChatActivity.launch(this@ChatActivity, it.id)
                                    } else {
                                        InterestJoinActivity.launch(this@ChatActivity, it)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            12 -> {
                ChatMessageRecordActivity.launch(this, message.id)
            }
            11 -> {
                ChatFileActivity.launch(this, message)
            }
            4 -> {
                MapTargetActivity.launch(
                    this,
                    message.content,
                    message.media.location.latitude,
                    message.media.location.longitude,
                    message.id
                )
            }
            3 -> {
                when {
                    // A message with a destroy setting or urgent flag opens the detail screen. Any
                    // other message of this type is only updated with the current true time.
                    message.destroy != 0 || message.urgent -> {
                        if (!message.isDestroyed()) {
                            ChatDetailMessageActivity.jumpActivity(this, message.id)
                        }
                    }
                    else -> {
                        messageManager.update(message, Date().trueTime)
                    }
                }
            }
            else -> {
                // Every other type opens the detail screen by message id.
                if (!message.isDestroyed()) {
                    ChatDetailMessageActivity.jumpActivity(this, message.id)
                }
            }
        }
    }

    /**
     * Gathers the image views of every visible row, the last one included, and gives each the
     * transition name "<message id>_<index>". A group of three images for message m gets m_0, m_1
     * and m_2. These views and names are passed to SharedPreviewActivity, together with the
     * clicked message and image index, for the shared-element preview.
     */
    internal fun handleImagePreview(message: MessageModel, index: Int) {
        val views = mutableListOf<View>()
        (layoutMgr.findFirstVisibleItemPosition() until layoutMgr.findLastVisibleItemPosition() + 1).forEach {
            this.findViewById<RecyclerView>(R.id.message_list)?.findViewHolderForAdapterPosition(it)?.apply {
                val messageModel = this@ChatActivity.adapter.getItem(this.adapterPosition)
                when (this) {
                    is ChatMessageAdapter.ImageHolder -> {
                        views.add(this.image)
                        ViewCompat.setTransitionName(this.image, "${messageModel.id}_0")
                    }
                    is ChatMessageAdapter.ImageGroupHolder -> {
                        this.group.children.forEachIndexed { i, view ->
                            views.add(view)
                            ViewCompat.setTransitionName(view, "${messageModel.id}_$i")
                        }
                    }
                }
            }
        }
        val copy = Array(views.size) {
            Pair(views[it], views[it].transitionName)
        }
        SharedPreviewActivity.launch(this, message.id, index, message.sessionId,
            "TAG_TYPE_MESSAGE", *copy)
    }

    internal fun handleAvatarLongClick(message: MessageModel) {
        if (message.source == 0) {
            return
        }
        if (message.anonymous) {
            return
        }

    }

    /**
     * The large negative offset pushes the last row's top above the viewport, so its end rather
     * than its start comes into view. An empty list is left alone.
     */
    internal fun forceRollingToBottom() {
        if (adapter.getItemCount() > 0) {
            layoutMgr.scrollToPositionWithOffset(adapter.getItemCount() - 1, -9999 - 1)
        }
    }

    /**
     * Applies only to session type 1 and is checked in order: circle type 2, then circle type 1,
     * then status -1. Each shows a dialog whose confirm button finishes the screen, and the
     * function returns true. The reapply screen opens only for the creator with student data. A
     * null circle returns false.
     */
    private fun checkDisable(): Boolean {
        when (session.type) {
            1 -> {
                val circle = circleManager.getCircle(session.target)
                when {
                    circle != null && circle.type == 2 -> {
                        CustomDialog(this, false).apply {
                            setTitle("班级认证未通过")
                            setMessage("创建人身份信息被驳回，班级暂时关闭，请重新认证。")
                            setConfirmListener(if (circle.isMine()) "重新认证" else "好的") {
                                if (circle.isMine() && circle.student != null) {
                                    VerifyCardActivity.launchForReapply(this@ChatActivity, circle.id)
                                }
                                this@ChatActivity.finish()
                            }
                        }.show()
                        return true
                    }
                    circle != null && circle.type == 1 -> {
                        CustomDialog(this, false).apply {
                            setTitle("班级未审核")
                            setMessage("翻面团队会尽快核实，并通知你审核结果。感谢你的支持。")
                            setConfirmListener("好的") {
                                this@ChatActivity.finish()
                            }
                        }.show()
                        return true
                    }
                    circle != null && circle.status == -1 -> {
                        CustomDialog(this, false).apply {
                            setTitle("提示")
                            setMessage("该群组不可用")
                            setConfirmListener("确定") {
                                this@ChatActivity.finish()
                            }
                        }.show()
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Swaps the input bar for the multi-select bar and re-anchors the refresh layout's bottom to
     * whichever bar is now visible, so the list never sits under a hidden view.
     */
    internal fun setCheckMode(isCheckMode: Boolean, message: MessageModel?) {
        adapter.setCheckMode(isCheckMode, message)
        this.findViewById<ChatNavigationBar>(R.id.nav_bar).visibility = if (isCheckMode) View.GONE else View.VISIBLE
        this.findViewById<ConstraintLayout>(R.id.multi_select_layout).visibility = if (isCheckMode) View.VISIBLE else View.GONE
        val layoutParams = this.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).layoutParams as ConstraintLayout.LayoutParams
        layoutParams.bottomToTop = if (isCheckMode) R.id.multi_select_layout else R.id.nav_bar
    }
}
