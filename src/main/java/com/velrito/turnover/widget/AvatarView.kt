/*
 * Image view that shows a user's avatar, by default clipped to the shape of a mask drawable, and
 * that can also fill a name TextView for the same user. bind stores the user id and display
 * options, then takes the cached friend from friendManager. When that call asks for it, bind also
 * fetches fresh data over the network, caches it and shows it. While attached, the view listens on
 * EventBus for friend-info changes, and setupLocal applies a result only if it matches the bound
 * id.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.manager.account.friendManager
import com.velrito.turnover.model.FriendModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.request.GetFriendsInfoParameter

class AvatarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var mask: Bitmap? = null

    private var isCrop: Boolean = true

    private val xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.AvatarView, defStyleAttr, 0)
        try {
            // Index 0 is the first attribute of the AvatarView styleable. When the attribute is
            // absent, cropping stays on.
            isCrop = a.getBoolean(0, isCrop)
        } finally {
            a.recycle()
        }

        scaleType = ImageView.ScaleType.CENTER_CROP
        contentDescription = null
    }

    override fun onDraw(canvas: Canvas?) {
        // The offscreen layer holds only this view's drawing, so the DST_IN mask drawn over it
        // keeps the avatar pixels where the mask is opaque and clears the rest.
        val saveCount = canvas?.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.onDraw(canvas)

        if (isCrop) {
            canvas?.apply { drawMask(this) }
            if (canvas != null && saveCount != null) canvas.restoreToCount(saveCount)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        // Drops the callback and recycles the mask. drawMask builds a new mask if the view is
        // drawn again.
        completion = null
        mask?.recycle()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_friend_info_changed" -> {
                val friend = event.obj1 as? FriendModel
                friend?.let { setupLocal(it) }
            }
        }
    }

    private fun drawMask(canvas: Canvas) {
        // The mask is rebuilt when it is missing, recycled or a different size from the view, for
        // example after a resize from 48x48 to 64x64.
        if (mask == null || mask?.isRecycled == true || mask?.width != width || mask?.height != height) {
            mask = getMask()
        }

        mask?.apply {
            paint.reset()
            paint.xfermode = xfermode
            canvas.drawBitmap(this, 0f, 0f, paint)
        }
    }

    private fun getMask(): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, R.drawable.svg_avatar_mask) ?: return null

        // Renders the mask drawable stretched to the view's current size. Bitmap.createBitmap
        // throws if the width or height is zero.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        }
    }

    private val scope = MainScope()

    private var userId: String? = null
    private var isInner: Boolean = false
    private var nameView: TextView? = null
    private var completion: ((FriendModel) -> Unit)? = null

    fun bind(id: String, view: TextView? = null, inner: Boolean = false, cpt: ((FriendModel) -> Unit)? = null) {
        this.userId = id
        this.isInner = inner
        this.nameView = view
        this.completion = cpt
        // The fields are set before this call because setupLocal, run from the callback, checks
        // the bound id and reads the options.
        friendManager.getForceFriend(id) { friend, shouldUpdate ->
            setupLocal(friend)
            if (shouldUpdate) setupRemote(id)
        }
    }

    fun setupLocal(friend: FriendModel) {
        // A friend for any id other than the bound one is ignored, so a late network result or
        // event for an earlier bind does not overwrite the view.
        if (userId.isNullOrEmpty() || friend.id.isEmpty() || userId != friend.id) return
        loadImageForAvatar(if (isInner) friend.info.innerAvatar else friend.info.avatar)
        nameView?.text = if (isInner) friend.info.innerName else friend.displayName
        completion?.invoke(friend)
    }

    private fun setupRemote(userId: String) {
        scope.launch {
            val friend = async(Dispatchers.IO) {

                try {
                    val parameter = GetFriendsInfoParameter(listOf(userId), 0)
                    // execute is a blocking call, so it runs on the IO dispatcher. Any exception
                    // or empty data gives null, and nothing is updated.
                    val response = ApiHelper.INSTANCE.service.getFriendsInfo(parameter).execute()

                    response.body()?.data?.firstOrNull()
                } catch (e: Exception) {
                    null
                }
            }.await()
            friend?.let {
                friendManager.updateFriendsInfo(listOf(it))
                setupLocal(it)
            }
        }
    }
}
