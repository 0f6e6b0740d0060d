/*
 * Shows one moment as a single-row list and lets the viewer like it, comment or reply, delete it
 * or its comments, report it, and preview its media. onCreate reads the moment id and owner from
 * saved state or the launch intent, then builds the adapter with click callbacks. It shows any
 * cached copy and then refreshes it from the server. Replies go through CommentInputActivity:
 * replyMomentComment parks the target moment and comment in two fields, and onActivityResult reads
 * and clears them after sending. Between onCreate and onDestroy, EventBus change events for the
 * same remote id replace the row in place.
 */
package com.velrito.turnover.ui.moment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.account.momentManager
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.moment.MomentModel
import com.velrito.turnover.network.http.ApiResult
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.comment.CommentInputActivity
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.gallery.SharedPreviewActivity
import com.velrito.turnover.ui.map.MapTargetActivity
import com.velrito.turnover.ui.vision.ReportActivity
import com.velrito.turnover.ui.world.OtherWorldActivity
import com.velrito.turnover.widget.ImageGridLayout
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.swiperefresh.CustomSwipeRefreshLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentDetailsActivity : BaseActivity() {

    /**
     * Falls back to an empty string when absent; it is used for loading, reporting and matching
     * change events.
     */
    private lateinit var momentRemoteId: String
    /**
     * Owner identifier, compared with the current account's phone to decide isSelf.
     */
    private lateinit var user: String

    private lateinit var adapter: MomentAdapter
    /**
     * Stays null until a cached or remote copy is found; the popup's delete entry reads it.
     */
    private var moment: MomentModel? = null
    /**
     * Picks the title source, the popup label (delete or report), and whether long-pressed
     * comments can be deleted.
     */
    private var isSelf: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_details)

        // Saved state wins over the intent on recreation; missing values become empty strings
        // rather than leaving the lateinit fields unset.
        if (savedInstanceState != null) {
            momentRemoteId = savedInstanceState.getString(MOMENT_REMOTE_ID, "")
            user = savedInstanceState.getString(USER) ?: ""
        } else {
            momentRemoteId = intent.getStringExtra(MOMENT_REMOTE_ID) ?: ""
            user = intent.getStringExtra(USER) ?: ""
        }

        // With no logged-in account the right side is null, and user is a non-null String, so
        // isSelf is false.
        isSelf = (user == accountManager.currentAccount?.phone)

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        // The x offset of minus the button's width shifts the popup one button-width to the left
        // of the anchor.
        findViewById<TitleBar>(R.id.title_bar).setRightClickListener { v ->
            popupWindow.showAsDropDown(v, -v.width, 0)
        }

        if (isSelf) {
            findViewById<TitleBar>(R.id.title_bar).setTitleText(accountManager.currentAccount?.info?.name
                    ?: "")
        } else {
            // For another user's moment the title is that friend's display name.
            val friend = friendManager.getFriend(user)
            findViewById<TitleBar>(R.id.title_bar).setTitleText(friend.displayName)
        }
        findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }

        // clickUser ignores taps on the moment's own owner, so only other users open an
        // OtherWorldActivity.
        adapter = MomentAdapter(
                isSelf, false, true, clickDelete = {
            deleteMoment(it)
        }, clickLike = {
            replyMomentLike(it)
        }, clickComment = { m, c ->
            replyMomentComment(m, c)
        }, longClickComment = { m, c ->
            deleteMomentComment(m, c)
        }, clickLocation = {
            MapTargetActivity.launch(this, it)
        }, clickUser = {
            if (it != user)
                OtherWorldActivity.launch(this, it)
        }, clickMedia = { v, m, p ->
            previewImageOrVideo(v, m, p)
        })
        findViewById<RecyclerView>(R.id.moment_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.moment_list).adapter = adapter
        // With no item animator, replacing a row in place on refresh or on an event happens
        // without a change animation.
        findViewById<RecyclerView>(R.id.moment_list).itemAnimator = null

        loadData()

        // Registered after the adapter exists, because onEventBus reads it.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(MOMENT_REMOTE_ID, momentRemoteId)
        outState.putString(USER, user)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the comment request is handled, and any result other than cancelled counts.
        if (resultCode != RESULT_CANCELED && requestCode == REQUEST_CODE_COMMENT) {
            if (data != null) {

                val textContent = data.getStringExtra("text_content")
                // Sending needs non-empty text and a parked moment from replyMomentComment.
                if (textContent != null && textContent.isNotEmpty() && tempCommentMoment != null) {
                    showLoading()
                    // A null tempCommentModel sends a top-level comment; otherwise the text
                    // replies to that comment. The parked fields are cleared in the callback
                    // whether or not sending succeeded.
                    momentManager.sendComment(textContent, tempCommentMoment!!, tempCommentModel) { b, _, s ->
                        dismissLoading()
                        if (!b) {
                            // The fixed text is used only when the server returns no message.
                            toast(s ?: "评论失败")
                        }
                        tempCommentMoment = null
                        tempCommentModel = null
                    }
                }
            }
        }
    }

    private fun loadData() {
        // A cached copy, if one exists, is shown at once, before the network answers.
        moment = momentManager.getLocalMoment(momentRemoteId)
        moment?.let {
            adapter.add(it)
        }
        loadRefresh()
    }

    private fun loadRefresh() {
        findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // The callback's moment parameter shadows the field, so a successful refresh stores it in
        // the field explicitly for the popup's delete.
        momentManager.getMoment(momentRemoteId) { result, moment ->
            // The spinner is cleared whatever the result.
            findViewById<CustomSwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            if (result == ApiResult.SUCCESSFUL && moment != null) {
                this@MomentDetailsActivity.moment = moment
                // Slot 0 is the moment's only row; loadData put the cached copy there first, if it had one.
                if (adapter.itemCount == 0) adapter.add(moment) else adapter.set(0, moment)
            }
        }
    }

    /**
     * On success the activity finishes, since the only row it shows is gone.
     */
    fun deleteMoment(moment: MomentModel) {
        CustomDialog(this)
                .setTitle("提示")
                .setMessage("是否删除这条动态？")
                .setConfirmListener("是") {
                    showLoading()
                    momentManager.deleteMoment(moment) { b, s ->
                        dismissLoading()
                        if (b) {
                            finish()
                        } else {
                            toast(s ?: "删除失败")
                        }
                    }
                }
                .setCancelListener("否")
                .show()
    }

    private fun replyMomentLike(moment: MomentModel) {
        showLoading()
        // Toggles the current state. For example, liked = true gives like = false, so a failure
        // shows the unlike form of the message, prefixed with "取消".
        val like = !moment.liked
        momentManager.likeMoment(moment, like) { b, s ->
            dismissLoading()
            if (!b) {
                toast(s ?: "${if (like) "" else "取消"}点赞失败")
            }
        }
    }

    /**
     * Parked between launching CommentInputActivity and receiving its result in onActivityResult.
     */
    private var tempCommentMoment: MomentModel? = null
    private var tempCommentModel: CommentModel? = null

    private fun replyMomentComment(moment: MomentModel, commentModel: CommentModel? = null) {
        // A reply hint names the author of the comment being answered; otherwise a generic prompt
        // is shown.
        val hint = if (commentModel != null) {
            "回复${friendManager.getFriend(commentModel.user).displayName}："
        } else {
            "评论点什么..."
        }
        // The fields are set right after the launch; the result is delivered only later through
        // onActivityResult, so they are in place by then.
        CommentInputActivity.launch(this, hint, REQUEST_CODE_COMMENT)
        tempCommentMoment = moment
        tempCommentModel = commentModel
    }

    private fun deleteMomentComment(moment: MomentModel, commentModel: CommentModel) {
        // Only the owner gets the confirm dialog; long presses from other viewers do nothing.
        if (isSelf) {
            CustomDialog(this)
                    .setTitle("提示")
                    .setMessage("是否删除这条评论？")
                    .setConfirmListener("是") {
                        showLoading()
                        momentManager.deleteComment(commentModel, moment) { b, s ->
                            dismissLoading()
                            if (!b) {
                                toast(s ?: "删除失败")
                            }
                        }
                    }
                    .setCancelListener("否")
                    .show()
        }
    }

    private fun previewImageOrVideo(view: View, moment: MomentModel, position: Int) {
        // Remote contents are used when present. Otherwise local files are used: the file path for
        // mediaType 1, the cover path for other types.
        val imageList = if (moment.contents.isNullOrEmpty()) {
            moment.locals?.map {
                if (moment.mediaType == 1) {
                    it.filePath
                } else {
                    it.coverPath
                }
            }
        } else {
            moment.contents?.map { it.image }
        }
        if (!imageList.isNullOrEmpty()) {
            // For mediaType 1 every child of the grid gets the transition name localId plus
            // "_index" and is passed as a shared element. With three images the names end "_0",
            // "_1" and "_2". If the view's parent is not an ImageGridLayout, nothing opens.
            if (moment.mediaType == 1) {
                val parent = view.parent
                if (parent is ImageGridLayout) {
                    goPreview(moment.localId, position, moment.remoteId, Array(imageList.size) {
                        val child = parent.getChildAt(it)
                        ViewCompat.setTransitionName(child, moment.localId + "_$it")
                        Pair(child, child.transitionName)
                    })
                }
            } else {
                // Other media types share only the tapped view, always named with suffix "_0".
                ViewCompat.setTransitionName(view, moment.localId + "_0")
                goPreview(moment.localId, position, moment.remoteId, arrayOf(Pair(view, view.transitionName)))
            }
        }
    }

    private fun goPreview(itemId: String, item: Int, remoteId: String, array: Array<Pair<View, String>>) {
        // The spread passes every view and name pair as a shared element for the transition.
        SharedPreviewActivity.launch(this, itemId, item, remoteId, "TAG_TYPE_MOMENT", *array)
    }

    private val popupView: View by lazy {
        // Inflated on the first menu tap; measure(0, 0) measures with unspecified specs before the
        // popup is shown.
        val view = View.inflate(this, R.layout.popup_layout_preview, null)
        view.measure(0, 0)
        val tv = view.findViewById<TextView>(R.id.tv_delete_or_report)
        tv.setOnClickListener {
            if (isSelf) {
                // Without a cached or loaded moment the delete entry does nothing.
                if (moment != null) {
                    deleteMoment(moment!!)
                }
            } else {
                ReportActivity.launch(this, momentRemoteId, 3)
            }
            // The popup closes after either action.
            popupWindow.dismiss()
        }
        tv.text = if (isSelf) "删除" else "举报"
        view
    }
    private val popupWindow: PopupWindow by lazy {
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A background drawable together with outside-touchable and focusable lets touches outside
        // the popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(ColorDrawable())
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.setOnDismissListener {
        }
        popupWindow
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                val changedMoment = event.obj1 as? MomentModel
                if (changedMoment != null && changedMoment.remoteId == momentRemoteId) {
                    // A moment the adapter cannot find (index below zero) is left alone.
                    val i = adapter.indexOf(changedMoment)
                    if (i >= 0) {
                        adapter.set(i, changedMoment)
                    }
                }
            }
        }
    }

    companion object {
        private const val MOMENT_REMOTE_ID = "MOMENT_REMOTE_ID"
        private const val USER = "USER"

        private const val REQUEST_CODE_COMMENT = 400

        /**
         * user must be the owner's identifier in the same form as the account phone, or isSelf is
         * false.
         */
        fun launch(context: Context, momentRemoteId: String, user: String) {
            val intent = Intent(context, MomentDetailsActivity::class.java)
            intent.putExtra(MOMENT_REMOTE_ID, momentRemoteId)
            intent.putExtra(USER, user)
            context.startActivity(intent)
        }
    }
}
