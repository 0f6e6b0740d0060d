package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.velrito.turnover.common.Event
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.manager.friend.FriendManager
import com.velrito.turnover.model.FriendModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shows a user's name (the inner name when bound as inner), and shows it again when the user's info
 * changes. A completion may rewrite the text after the name is set.
 */
class NameView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var userId: String? = null
    private var isInner: Boolean = false
    private var completion: ((TextView, FriendModel) -> Unit)? = null
    /** A completion may bind again to put a second name in the text: the first bind redraws it when either name arrives. */
    private var firstBind: (() -> Unit)? = null
    private val shownIds = mutableSetOf<String>()
    private var isCompleting = false
    private var isRedrawing = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == FriendManager.EVENT_FRIEND_INFO_CHANGED) {
            (event.obj1 as? FriendModel)?.takeIf { it.id in shownIds }?.let {
                isRedrawing = true
                firstBind?.invoke()
                isRedrawing = false
            }
        }
    }

    fun bind(id: String, inner: Boolean = false, cpt: ((TextView, FriendModel) -> Unit)? = null) {
        if (!isCompleting) {
            firstBind = { bind(id, inner, cpt) }
            shownIds.clear()
        }
        shownIds += id
        userId = id
        isInner = inner
        completion = cpt
        // Cached data is shown at once; a stale entry is fetched and arrives as a friend-info event.
        friendManager.getForceFriend(id) { friend, shouldUpdate ->
            setup(friend)
            if (shouldUpdate && !isRedrawing) friendManager.getUserInfo(listOf(id))
        }
    }

    private fun setup(friend: FriendModel) {
        if (userId.isNullOrEmpty() || userId != friend.id) return
        text = if (isInner) friend.info.innerName else friend.displayName
        val nested = isCompleting
        isCompleting = true
        completion?.invoke(this, friend)
        isCompleting = nested
    }
}
