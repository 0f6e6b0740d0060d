/*
 * Lets the user pick friends and circles as recipients and forwards one payload to each of them:
 * stored messages, a card, text, a photo or video path, a link, or a list of file paths. The
 * companion launchers put the payload into intent extras, onCreate reads it back (from the saved
 * Bundle when there is one), and onSaveInstanceState writes it out under the same keys. Friends
 * are chosen in the list through ForwardAdapter, and circles come back from
 * ChatGroupSelectActivity through onActivityResult. Confirm turns both id lists into sessions and
 * calls forward, which sends messages and cards at once and sends the other payloads on a
 * background coroutine before finishing.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.ext
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.ChatType
import com.velrito.turnover.manager.chat.LinkModel
import com.velrito.turnover.manager.chat.MessageFactory
import com.velrito.turnover.manager.chat.getSortedFriends
import com.velrito.turnover.manager.media.MediaFactory
import com.velrito.turnover.manager.media.MediaModel
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.model.FriendModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.MainActivity
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton
import com.velrito.turnover.widget.search.SearchBar
import com.velrito.turnover.widget.slidebar.SlideBar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Delegating to MainScope ties every coroutine launched by forward to this activity, and the
 * cancel() call in onDestroy stops any that are still running.
 */
class ChatForwardActivity : BaseActivity(), CoroutineScope by MainScope() {

    companion object {
        /**
         * Public so that other screens can match the Event that forward posts on EventBus after a
         * background send completes.
         */
        const val ACTION_FORWARD_SUCCESS = "action_forward_success"

        private const val REQUEST_CODE_GROUP = 200

        /**
         * These keys serve both as intent extra names and as Bundle keys in onSaveInstanceState,
         * so a restored activity reads its payload exactly as a new one does.
         */
        private const val EXTRA_MESSAGE_IDS = "extra_message_ids"
        private const val EXTRA_CARD_TYPE = "extra_card_type"
        private const val EXTRA_CARD_MODEL = "extra_card_model"
        private const val EXTRA_TEXT = "extra_text"
        private const val EXTRA_PHOTO = "extra_photo"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_URI = "extra_uri"
        private const val EXTRA_VISION_ID = "extra_vision_id"

        fun launchForMessage(context: Context, messageIds: ArrayList<String>) {
            Intent(context, ChatForwardActivity::class.java).putStringArrayListExtra(EXTRA_MESSAGE_IDS, messageIds).apply {
                context.startActivity(this)
            }
        }

        /**
         * Any other type returns without starting the activity. The type code written here (0
         * friend, 1 circle, 2 interest) tells forward which class to decode the JSON back into.
         */
        fun launchForCard(context: Context, any: Any) {
            if (any !is FriendModel && any !is CircleModel && any !is InterestModel) {
                return
            }
            val type = when (any) {
                is CircleModel -> {
                    1
                }

                is InterestModel -> {
                    2
                }

                else -> {
                    0
                }
            }
            Intent(context, ChatForwardActivity::class.java).apply {
                putExtra(EXTRA_CARD_TYPE, type)
                putExtra(EXTRA_CARD_MODEL, any.toJson())
                context.startActivity(this)
            }
        }

        fun launchForText(context: Context, text: String) {
            Intent(context, ChatForwardActivity::class.java).putExtra(EXTRA_TEXT, text).apply {
                context.startActivity(this)
            }
        }

        /**
         * forward sends the path as a video when it ends with "mp4" in any letter case, and as an
         * image otherwise.
         */
        fun launchForPhoto(context: Context, photoPath: String) {
            Intent(context, ChatForwardActivity::class.java).putExtra(EXTRA_PHOTO, photoPath).apply {
                context.startActivity(this)
            }
        }

        fun launchForUrl(context: Context, url: LinkModel) {
            Intent(context, ChatForwardActivity::class.java).putExtra(EXTRA_URL, url.toJson()).apply {
                context.startActivity(this)
            }
        }

        /**
         * Each entry is used as a file system path, and forward skips any path whose file is
         * missing or empty.
         */
        fun launchForUri(context: Context, uris: ArrayList<String>) {
            Intent(context, ChatForwardActivity::class.java).putStringArrayListExtra(EXTRA_URI, uris).apply {
                context.startActivity(this)
            }
        }
    }

    /**
     * forward checks messageIds first and then cardModel, and either one ends the activity on its
     * own. Text, photo, url and uris are only sent when both are null, and in that case all of
     * them that are set are sent.
     */
    private var messageIds: ArrayList<String>? = null
    private var cardType: Int = 0
    private var cardModel: String? = null
    private var text: String? = null
    private var photo: String? = null
    private var visionId: String? = null
    private var url: String? = null
    private var uris: ArrayList<String>? = null

    /**
     * ForwardAdapter receives this same list and adds or removes ids in it as rows are toggled, so
     * the activity always reads the current friend selection from here.
     */
    private val selectedFriendIds = ArrayList<String>()
    private val selectedCircleIds = ArrayList<String>()

    private lateinit var adapter: ForwardAdapter

    private var searching = false

    /**
     * Guards forward against a second confirm tap while a send is still in progress. It is reset
     * on every path that finishes the activity.
     */
    private var forwarding = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat_forward)
        // Without an account there is nobody to send as, so the activity closes before it reads
        // any extras.
        if (!accountManager.hasAccount) {
            toast("未登录")
            finish()
            return
        }
        // The saved Bundle takes precedence over the intent. After recreation the payload comes
        // from onSaveInstanceState, even though the intent would carry the same values.
        savedInstanceState?.also {
            messageIds = it.getStringArrayList(EXTRA_MESSAGE_IDS)
            cardType = it.getInt(EXTRA_CARD_TYPE)
            cardModel = it.getString(EXTRA_CARD_MODEL)
            text = it.getString(EXTRA_TEXT)
            photo = it.getString(EXTRA_PHOTO)
            visionId = it.getString(EXTRA_VISION_ID)
            url = it.getString(EXTRA_URL)
            uris = it.getStringArrayList(EXTRA_URI)
        } ?: intent.also {
            messageIds = it.getStringArrayListExtra(EXTRA_MESSAGE_IDS)
            cardType = it.getIntExtra(EXTRA_CARD_TYPE, 0)
            cardModel = it.getStringExtra(EXTRA_CARD_MODEL)
            text = it.getStringExtra(EXTRA_TEXT)
            photo = it.getStringExtra(EXTRA_PHOTO)
            visionId = it.getStringExtra(EXTRA_VISION_ID)
            url = it.getStringExtra(EXTRA_URL)
            uris = it.getStringArrayListExtra(EXTRA_URI)
        }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<SearchBar>(R.id.search_bar).setOnSearchListener(object : SearchBar.OnSearchListener {
            // Holds the full list captured at search start. Every keyword is filtered against this
            // snapshot rather than the current adapter contents, so shortening a keyword widens
            // the results again.
            private val data = ArrayList<Any>()

            override fun onSearchStart() {
                searching = true
                data.clear()
                data.addAll(adapter.getItems())
                adapter.clear()
            }

            override fun onSearchStop() {
                searching = false
                adapter.reset(data)
            }

            override fun onSearch(keywords: String) {
                // Only FriendModel rows can match, and the match on display name or id is
                // case-sensitive. The recent-session id strings at the top of the list are always
                // filtered out while a query is active.
                adapter.reset(data.filter {
                    when (it) {
                        is FriendModel -> {
                            it.displayName.contains(keywords) || it.id.contains(keywords)
                        }

                        else -> {
                            false
                        }
                    }
                })
            }
        })

        findViewById<TextView>(R.id.group).setOnClickListener {
            // The current circle selection is passed along so the picker opens with it
            // preselected. The picked list returns in onActivityResult under REQUEST_CODE_GROUP.
            ChatGroupSelectActivity.launch(this, selectedCircleIds, REQUEST_CODE_GROUP)
        }

        findViewById<TurnoverButton>(R.id.confirm).setOnClickListener {
            forward(findSelectedSessions())
        }
        // The same enable rule is applied again in the adapter callback and after the group picker
        // returns, so confirm stays usable only while at least one friend or circle is selected.
        findViewById<TurnoverButton>(R.id.confirm).isEnabled = selectedFriendIds.isNotEmpty() || selectedCircleIds.isNotEmpty()
        adapter = ForwardAdapter(selectedFriendIds) {
            findViewById<TurnoverButton>(R.id.confirm).isEnabled = selectedFriendIds.isNotEmpty() || selectedCircleIds.isNotEmpty()
        }
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        // Setting the animator to null turns off item animations, so rows do not animate when they
        // rebind after a selection toggle.
        findViewById<RecyclerView>(R.id.list).itemAnimator = null
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        // This must run after the adapter is assigned, because setupForwardList calls
        // adapter.reset.
        setupForwardList()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_GROUP && resultCode == RESULT_OK && data != null) {
            selectedCircleIds.clear()
            // The result replaces the previous circle selection outright. If the extra is missing,
            // the selection is left empty.
            data.getStringArrayListExtra("extra_selected_group_ids")?.also {
                if (it.isNotEmpty()) {
                    selectedCircleIds.addAll(it)
                }
            }
            findViewById<TurnoverButton>(R.id.confirm).isEnabled = selectedFriendIds.isNotEmpty() || selectedCircleIds.isNotEmpty()
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putStringArrayList(EXTRA_MESSAGE_IDS, messageIds)
        outState.putInt(EXTRA_CARD_TYPE, cardType)
        outState.putString(EXTRA_CARD_MODEL, cardModel)
        outState.putString(EXTRA_TEXT, text)
        outState.putString(EXTRA_PHOTO, photo)
        outState.putString(EXTRA_VISION_ID, visionId)
        outState.putString(EXTRA_URL, url)
        outState.putStringArrayList(EXTRA_URI, uris)
    }


    override fun onDestroy() {
        super.onDestroy()

        cancel()
    }


    private fun setupForwardList() {
        val data = ArrayList<Any>()
        // Up to three recent-session ids come first, with type 4 excluded. They are added as plain
        // Strings, so the adapter list mixes String and FriendModel items.
        data.addAll(
            sessionManager.sorter.getSortedFriends()
                .filter { it.type != 4 }
                .take(3).map { it.id })
        // Names whose first letter is '#' sort as 'z'
        val friends = friendManager.allFriends.sortedWith { f1, f2 ->
            (if (f1.displayName.firstLetter() == '#') {
                'z'
            } else {
                // The comparator subtracts one first letter from the other, for example 'B' - 'A'
                // = 1, which places A first. Friends that share a letter keep their original
                // order, because sortedWith is stable.
                f1.displayName.firstLetter()
            }) - (if (f2.displayName.firstLetter() == '#') {
                'z'
            } else {
                f2.displayName.firstLetter()
            })
        }
        if (friends.isNotEmpty()) {
            data.addAll(friends)
            // The slide bar is set up only when there are friends, so with none it never receives
            // letters.
            setupSlideBar(friends)
        }
        adapter.reset(data)
    }


    private fun setupSlideBar(list: List<FriendModel>) {
        val letters = ArrayList<Char>()
        // The star entry comes first and scrolls to the top, where the recent sessions sit. The
        // other letters follow in the order they first appear in the sorted list.
        letters.add('☆')
        for (model in list) {
            val letter = model.displayName.firstLetter()
            if (!letters.contains(letter)) {
                letters.add(letter)
            }
        }
        findViewById<SlideBar>(R.id.slide_bar).setLetters(letters)
        findViewById<SlideBar>(R.id.slide_bar).setSliding { letter ->
            if (letter == '☆') {
                (findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            } else {
                // The jump goes to the first friend with that letter. Its index is looked up in
                // the adapter's current items, so during a search it can be -1, and the guard
                // below then skips scrolling.
                val jump = list.find {
                    it.displayName.firstLetter() == letter
                }
                jump?.also {
                    val index = adapter.getItems().indexOf(it)
                    if (index >= 0) {
                        (findViewById<RecyclerView>(R.id.list).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
                    }
                }
            }
        }
    }


    /**
     * Each call creates one session per id through sessionManager, friends first and then circles.
     */
    private fun findSelectedSessions(): List<SessionModel> {
        val sessions = ArrayList<SessionModel>()
        for (id in selectedFriendIds) {
            sessions.add(sessionManager.createSession(id, ChatType.FRIEND))
        }
        for (id in selectedCircleIds) {
            sessions.add(sessionManager.createSession(id, ChatType.CIRCLE))
        }
        return sessions
    }


    private fun forward(sessions: List<SessionModel>) {
        if (forwarding) {
            return
        }
        // Confirm is normally disabled while nothing is selected. This check still stops an empty
        // send and explains why with a toast.
        if (sessions.isEmpty()) {
            toast("请选择接收者")
            return
        }
        forwarding = true
        // Ids that getMessage cannot resolve are dropped silently. The rest are forwarded in
        // order, with no loading indicator and no success event.
        messageIds?.also {
            val messages = ArrayList<MessageModel>()
            for (m in it) {
                messageManager.getMessage(m)?.also { message ->
                    messages.add(message)
                }
            }
            messageManager.forward(messages, sessions)
            forwarding = false
            finish()
            return
        }

        // If the JSON fails to decode, nothing is sent, but the activity still finishes.
        cardModel?.also {
            when (cardType) {
                1 -> {
                    val card = it.fromJson(CircleModel::class.java)
                    card?.also { circle ->
                        for (session in sessions) {
                            val message = MessageFactory.create(circle, session)
                            messageManager.send(message, session)
                        }
                    }
                }

                2 -> {
                    val card = it.fromJson(InterestModel::class.java)
                    card?.also { interest ->
                        for (session in sessions) {
                            val message = MessageFactory.create(interest, session)
                            messageManager.send(message, session)
                        }
                    }
                }

                else -> {
                    val card = it.fromJson(FriendModel::class.java)
                    card?.also { friend ->
                        for (session in sessions) {
                            val message = MessageFactory.create(friend, session)
                            messageManager.send(message, session)
                        }
                    }
                }
            }
            forwarding = false
            finish()
            return
        }

        showLoading()
        // Text, photo and url are sent one after another on the IO dispatcher. Text and url send
        // one call per session, while photo sends a single batch call for all sessions.
        val sendJob = launch(Dispatchers.IO) {
            text?.also {
                for (session in sessions) {
                    messageManager.send(it, session)
                }
            }
            photo?.also {
                // The check ignores case, so "clip.MP4" becomes a video and "pic.jpg" an image.
                val media = if (it.endsWith("mp4", true)) {
                    MediaFactory.createForVideo(it)
                } else {
                    MediaFactory.createForImage(it)
                }
                messageManager.send(listOf(media), sessions)
            }
            url?.also {
                it.fromJson(LinkModel::class.java)?.also { url ->
                    for (session in sessions) {
                        messageManager.send(url, url.origin, session)
                    }
                }
            }
        }
        // This loop runs on the calling thread, outside sendJob. Image and video paths are
        // collected into one batch, and any other extension is sent as a file once per session.
        uris?.also {
            val medias = ArrayList<MediaModel>()
            for (path in it) {
                val file = File(path)
                if (file.exists() && file.length() > 0) {
                    when (path.ext()) {
                        "jpg",
                        "png",
                        "jpeg",
                        "gif",
                            -> {
                            medias.add(MediaFactory.createForImage(path))
                        }

                        "mp4" -> {
                            medias.add(MediaFactory.createForVideo(path))
                        }

                        else -> {
                            for (session in sessions) {
                                messageManager.send(file, session)
                            }
                        }
                    }
                }
            }
            if (medias.isNotEmpty()) {
                messageManager.send(medias, sessions)
            }
        }

        // Loading is dismissed only after sendJob finishes. Uri sending completed synchronously
        // before this coroutine was launched.
        launch(Dispatchers.Main) {
            sendJob.join()
            dismissLoading()

            toast("转发成功")
            EventBus.getDefault().post(Event(ACTION_FORWARD_SUCCESS))
            // For uri and text payloads, this returns to MainActivity. CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity and closes the activities above it.
            if (uris != null || text != null) {
                startActivity(Intent(this@ChatForwardActivity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                })
            }
            forwarding = false
            finish()
        }
    }
}
