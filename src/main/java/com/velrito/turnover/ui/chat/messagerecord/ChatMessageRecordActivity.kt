/*
 * Shows the messages bundled inside one combined chat message as a vertical list, and lets the
 * user preview their media or forward the whole record. The record's id arrives in the launch
 * intent, and onCreate uses it to look the message up through messageManager and fill the adapter.
 * An item click goes to goPreview, which tags the images visible on screen with transition names
 * so the preview screen can animate from them. The title bar's right button opens
 * MsgRecordBottomFragment, whose send callback opens the forward screen for this same record.
 */
package com.velrito.turnover.ui.chat.messagerecord

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.audio.AudioPlayer
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.ChatForwardActivity
import com.velrito.turnover.ui.chat.record.MyMessageRecordAdapter
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import com.velrito.turnover.widget.TitleBar

class ChatMessageRecordActivity : BaseActivity() {

    companion object {
        /**
         * Intent key that launch writes the record id under and messageId reads it back from.
         */
        const val INTENT_MESSAGE_ID = "intent_collection_id"

        fun launch(context: Context, collectionId: String) {
            val intent = Intent(context, ChatMessageRecordActivity::class.java)
            intent.putExtra(INTENT_MESSAGE_ID, collectionId)
            context.startActivity(intent)
        }
    }

    val adapter by lazy {
        // The first callback receives the tapped message and its adapter position, and both are
        // passed on to goPreview.
        MyMessageRecordAdapter(this, { t, position ->
            goPreview(t, position)
        }, {

        })
    }

    /**
     * This is null when the activity was started without the extra.
     */
    val messageId by lazy {
        intent.getStringExtra(INTENT_MESSAGE_ID)
    }

    val layoutManager by lazy {
        LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    val bottomFragment by lazy {
        MsgRecordBottomFragment()
    }

    /**
     * Follows message, media, combine, messages in turn, so a missing message or a missing part at
     * any step yields null.
     */
    private fun provideMessages(): List<MessageModel>? {
        return messageManager.getMessage(messageId)
            ?.media
            ?.combine
            ?.messages
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_chat_message_record)
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = layoutManager
        list.adapter = adapter
        findViewById<TitleBar>(R.id.title_bar)?.setTitleText("聊天记录")
        findViewById<TitleBar>(R.id.title_bar)?.setRightClickListener {
            onClickRight(it)
        }
        findViewById<TitleBar>(R.id.title_bar)?.setLeftClickListener { finish() }

        // On null the adapter is never reset, so the list stays empty.
        provideMessages()?.let {
            adapter.reset(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // AudioPlayer is a shared instance, so playback started from this list would otherwise
        // keep going after the screen is gone.
        AudioPlayer.INSTANCE.stop()
    }

    // Tags the visible images with transition names and opens the shared-element preview
    private fun goPreview(msg: MessageModel, position: Int) {
        // Only rows currently on screen have view holders, so transitions are set up just for this
        // range.
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()

        val list = ArrayList<androidx.core.util.Pair<View, String>>()
        val addTransition = { view: View, transitionName: String ->
            ViewCompat.setTransitionName(view, transitionName)
            list.add(androidx.core.util.Pair<View, String>(view, transitionName))
        }

        for (i in firstPosition..lastPosition) {
            val holder = findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(i) as MyMessageRecordAdapter.MsgViewHolderOfMessage
            val item = adapter.getItem(i)
            // Types 1 and 2 tag their single image as "<id>_0". Type 8 tags each child of
            // imageGroup by its index, so the third image of item "abc" becomes "abc_2".
            when (item.type) {
                1 -> {
                    addTransition(holder.image, "${item.id}_0")
                }
                2 -> {
                    addTransition(holder.image, "${item.id}_0")
                }
                8 -> {
                    holder.imageGroup.children.forEachIndexed { imgIndex, view ->
                        addTransition(view, "${item.id}_${imgIndex}")
                    }
                }
            }
        }
        // The tapped message goes across as JSON together with its position and id, followed by
        // every tagged view and name pair for the shared-element transition.
        SharedPreviewActivity.launch(this, msg.toJson(), position, msg.id, "TAG_TYPE_MESSAGE_RECORD", *(list.toTypedArray()))
    }

    fun onClickRight(view: View) {
        // The callback is set again before each show, and it forwards this record as a one-item
        // list.
        bottomFragment.onClickSend = {
            ChatForwardActivity.launchForMessage(this, arrayListOf(messageId))
        }
        bottomFragment.show(supportFragmentManager, MsgRecordBottomFragment.TAG)
    }
}
