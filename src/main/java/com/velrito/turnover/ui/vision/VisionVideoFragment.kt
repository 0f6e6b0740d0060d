/*
 * Shows one vision post as a video page inside a parent VisionFragment. onDataChanged picks the
 * cover image and video source from the model, preferring uploaded contents over local files, and
 * stores the video in path and in the player's tag. The base class's doOnResume and doOnPause
 * hooks drive playback: start loads the tag into the player, pause and resume toggle the play
 * icon, and stop clears the tag and shows the cover again. The cover hides once the first frame
 * renders, and completion calls start again. A deleted-vision event clears the tag and cover on
 * the matching page.
 */
package com.velrito.turnover.ui.vision

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.moment.CommentModel
import com.velrito.turnover.model.vision.VisionModel
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.video.ExoVideoPlayer
import com.velrito.turnover.widget.video.MediaPlayListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VisionVideoFragment : VisionBaseFragment(R.layout.fragment_vision_video) {
    companion object {
        /**
         * The model is stored as a JSON string so it fits in the Bundle next to the page position.
         */
        fun newInstance(model: VisionModel, position: Int) = VisionVideoFragment().apply {
            arguments = Bundle().apply {
                putString("TAG_MODEL", model.toJson())
                putInt("TAG_POSITION", position)
            }
        }
    }

    /**
     * Keeps the chosen video source after stop clears the player tag, so start can put it back.
     */
    var path: String? = null
    var coverPath: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consumes clicks on the play icon without doing anything
        requireView().findViewById<ImageView>(R.id.iv_play).setOnClickListener {
        }
        // The tap handler calls repeatClickLock on the tapped view before opening the preview.
        requireView().findViewById<ExoVideoPlayer>(R.id.player)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                view.repeatClickLock()
                launchPreview()
            }
        })
        requireView().findViewById<ExoVideoPlayer>(R.id.player)?.listener = object : MediaPlayListener {
            override fun onRenderedFirstFrame() {
                hideCover()
            }

            // start only loads a source when the player is not playing, so after completion it
            // reloads the same path and plays it again.
            override fun onCompletion() {
                start()
            }
        }
    }

    override fun onDataChanged() {
        super.onDataChanged()
        model?.let {
            // Uploaded media takes precedence over local media
            coverPath = if (it.contents.isNullOrEmpty()) {
                it.locals?.firstOrNull()?.coverPath
            } else {
                it.contents?.firstOrNull()?.image
            }
            requireView().findViewById<ImageView>(R.id.iv_cover).loadImage(coverPath)
            // Uses the same contents-or-locals choice as the cover, so the cover and video come
            // from the same list.
            val video = if (it.contents.isNullOrEmpty()) {
                it.locals?.firstOrNull()?.filePath
            } else {
                it.contents?.firstOrNull()?.video
            }
            path = video
            // The tag is only set when a video exists, so a null video leaves any earlier tag in
            // place.
            video?.let { requireView().findViewById<ExoVideoPlayer>(R.id.player).tag = it }
            it.user.bindAvatar()
            it.text.setDescriptor()
            it.location?.note.setLocation()
            it.comments?.let { it.setComment() }

            // The post counts as the viewer's own when its user equals the signed-in account's
            // phone.
            val isOwner = it.user == accountManager.currentAccount?.phone
            // isOtherWorld() is compared with false, so a null result counts the same as true and
            // adds no padding. The 64dp bottom padding applies only outside the detail view.
            if (!isDetail && isOwner && isOtherWorld() == false) {
                requireView().findViewById<ConstraintLayout>(R.id.layout_bottom).padding(bottom = requireContext().dip(64))
            }
            // The safe cast means the tap does nothing when the parent is not a VisionFragment.
            requireView().findViewById<ImageView>(R.id.iv_comment).setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View) {
                    view.repeatClickLock()
                    (parentFragment as? VisionFragment)?.clickComment(it)
                }
            })
            requireView().findViewById<AvatarView>(R.id.avatar).setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View) {
                    view.repeatClickLock()
                    (parentFragment as? VisionFragment)?.clickAvatar(it)
                }
            })
        }
    }

    /**
     * Drops the given comment from the model, redraws the remaining comments and restarts the
     * barrage.
     */
    override fun updateComment(item: CommentModel) {
        super.updateComment(item)
        model?.comments?.remove(item)
        model?.comments?.let { it.setComment() }
        startBarrage()
    }

    private fun showCover() {
        requireView().findViewById<ImageView>(R.id.iv_cover)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_play)?.visibility = View.VISIBLE
    }

    private fun hideCover() {
        requireView().findViewById<ImageView>(R.id.iv_cover)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_play)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stop()
        // stop runs before release so the cover is shown and the tag is cleared first.
        requireView().findViewById<ExoVideoPlayer>(R.id.player).release()
    }

    override fun doOnResume() {
        super.doOnResume()
        // A paused video continues from where it stopped. start only runs when nothing was paused.
        if (resume().not()) {
            start()
        }
    }

    override fun doOnPause(destroy: Boolean) {
        super.doOnPause(destroy)

        // On destroy the page is fully reset. Otherwise the video is paused, and if it was not
        // playing, stop still resets the cover and tag.
        if (destroy) {
            stop()
        } else {
            if (pause().not()) {
                stop()
            }
        }
    }

    private fun resume(): Boolean {
        // Returns true only when the player was paused and has now been started again.
        if (requireView().findViewById<ExoVideoPlayer>(R.id.player).isPausing) {
            requireView().findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
            requireView().findViewById<ExoVideoPlayer>(R.id.player).start()
            return true
        } else {
            return false
        }
    }

    private fun start() {
        // When path is null, the tag set earlier is used. When both are null, nothing plays.
        path?.let { requireView().findViewById<ExoVideoPlayer>(R.id.player).tag = it }
        val root = requireView().findViewById<ExoVideoPlayer>(R.id.player).tag as? String
        // The isPlaying check keeps repeated resumes from resetting a running playback's data
        // source.
        if (root != null && !requireView().findViewById<ExoVideoPlayer>(R.id.player).isPlaying) {
            requireView().findViewById<ExoVideoPlayer>(R.id.player).dataSource = Uri.parse(root)
            requireView().findViewById<ExoVideoPlayer>(R.id.player).start()
        }
    }

    private fun stop() {
        showCover()
        // Clearing the tag means the next start depends on path to find the video.
        requireView().findViewById<ExoVideoPlayer>(R.id.player).tag = null
        requireView().findViewById<ExoVideoPlayer>(R.id.player).stop()
    }

    private fun pause(): Boolean {
        if (requireView().findViewById<ExoVideoPlayer>(R.id.player).isPlaying) {
            requireView().findViewById<ImageView>(R.id.iv_play)?.visibility = View.VISIBLE
            requireView().findViewById<ExoVideoPlayer>(R.id.player)?.pause()
            return true
        } else {
            return false
        }
    }

    /**
     * Runs on the main thread, which the view lookups below require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_vision_deleted" -> {
                val item = event.obj1 as? VisionModel
                // Matching is by item (VisionModel equality is by localId), so only the deleted
                // vision's own page clears its tag and cover.
                if (item != null && item == model) {
                    // Only this page's tag and cover are cleared. Other pages are left as they
                    // are.
                    requireView().findViewById<ExoVideoPlayer>(R.id.player)?.tag = null
                    requireView().findViewById<ImageView>(R.id.iv_cover)?.setImageResource(R.color.transparent)
                }
            }
        }
    }
}
