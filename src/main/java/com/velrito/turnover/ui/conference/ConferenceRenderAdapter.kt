/*
 * Lays out conference members as tiles resized to half the screen width and a quarter of its
 * height, each showing either the member's render view or an avatar with a status line. bind looks
 * up the member's ConferenceMemberRender through conferenceManager's current engine, draws it
 * once, then installs a statusChanged callback that redraws on later updates. boundMember links
 * the holder to the member it shows: bind sets it, release clears it on recycling, and the
 * callback redraws only while it still matches. Tapping a tile passes its member string to
 * fullscreen.
 */
package com.velrito.turnover.ui.conference

import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.resize
import com.velrito.turnover.common.extension.screenHeight
import com.velrito.turnover.common.extension.screenWidth
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.conference.ConferenceMemberRender
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.AvatarView

class ConferenceRenderAdapter(val fullscreen: (String) -> Unit) :
    BaseAdapter<String, ConferenceRenderAdapter.ViewHolder>() {
    /**
     * Integer division, computed once per adapter: a 1080 by 2340 screen gives 540 by 585 tiles.
     */
    private val itemWidth = screenWidth / 2
    private val itemHeight = screenHeight / 4

    override fun onViewRecycled(holder: ViewHolder) {
        holder.release()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_conference_render, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: FrameLayout = itemView.findViewById(R.id.member_sf_container)
        private val avatar: AvatarView = itemView.findViewById(R.id.member_avatar)
        private val name: TextView = itemView.findViewById(R.id.member_name)
        private val status: TextView = itemView.findViewById(R.id.member_status)
        /**
         * Null after release, so status updates arriving for a recycled holder are ignored.
         */
        private var boundMember: String? = null

        private val micOffDrawable: Drawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.svg_mic_01)
        }

        private val micAnimDrawable: AnimationDrawable? by lazy {
            ContextCompat.getDrawable(itemView.context, R.drawable.frame_anim_mic) as? AnimationDrawable
        }

        init {
            itemView.resize(itemWidth, itemHeight)
            itemView.setOnClickListener {
                doWithPosition { pos ->
                    fullscreen(getItem(pos))
                }
            }
        }


        fun bind(member: String) {
            boundMember = member
            // If there is no engine, render manager or render for this member, the run branch
            // shows the avatar with no status and empties the container.
            conferenceManager.currentEngine?.renderManager?.render(member)?.let { render ->
                refreshRenderUI(render, render.status, render.isConnected, render.isSpeaking)
                // The closure captures this bind's member and compares it with boundMember at call
                // time, so a holder rebound to someone else skips the update.
                render.statusChanged = { status, is_connect, is_speak ->
                    L.d("ConferenceFragment", "member=$member, status=$status, connect=$is_connect, speaker=$is_speak")
                    if (boundMember == member) refreshRenderUI(render, status, is_connect, is_speak)
                }
            } ?: run {
                status.text = null
                avatar.visibility = View.VISIBLE
                container.removeAllViews()
            }
            avatar.bind(member, name)
        }

        /**
         * Emptying the container frees the render view so another holder can attach it.
         */
        fun release() {
            boundMember = null
            container.removeAllViews()
        }

        private fun refreshRenderUI(
            render: ConferenceMemberRender,
            renderStatus: ConferenceMemberRender.Status,
            isConnected: Boolean,
            isSpeaker: Boolean
        ) {
            // A lost connection overrides the render status: connected renders show desc(),
            // otherwise a fixed text.
            val statusText = if (isConnected) {
                renderStatus.desc()
            } else {
                "连接中断"
            }
            status.text = statusText
            // A view can have only one parent, so its current parent is found before moving it
            // into this tile.
            val parent = render.renderView.parent as? ViewGroup
            // No status text: show the member's render view instead of the avatar
            if (statusText == null) {
                avatar.visibility = View.GONE
                // If the view is already in this container it stays put, avoiding a detach and
                // reattach on every status update.
                if (parent != container) {
                    // This clears every child of the old parent, not just the render view.
                    parent?.removeAllViews()
                    container.removeAllViews()
                    container.addView(render.renderView)
                }
            } else {
                avatar.visibility = View.VISIBLE
                // With a status shown, the render view is detached from whatever parent holds it,
                // even another tile's container.
                parent?.removeAllViews()
                container.removeAllViews()
            }
        }
    }
}
