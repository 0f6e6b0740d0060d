/*
 * Plays one gallery video inside the preview. A cover image and play icon stay visible until the
 * player reports its first rendered frame. They return when playback completes, when the fragment
 * pauses, or when stop runs. The path is kept on the player's tag when the view is created, and
 * start reads it back from there. A tap goes through dealVideo, which pauses, resumes or starts
 * depending on the player's current state.
 */
package com.velrito.turnover.ui.gallery

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.fragment.app.Fragment
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForSize
import com.velrito.turnover.widget.video.MediaPlayListener
import kotlinx.android.synthetic.main.fragment_gallery_preview_video.view.*

class GalleryPreviewVideoFragment : GalleryPreviewBaseFragment(R.layout.fragment_gallery_preview_video) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // type is assigned before super.onCreate so the base class sees 2 during its own onCreate.
        type = 2
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // start() reads this tag back as a String, so a path that is not a String means taps never
        // start playback.
        this.view!!.player.tag = path
        this.view!!.iv_cover.loadImageForSize(path, this.view!!.iv_cover.width, this.view!!.iv_cover.height)

        this.view!!.player.setOnClickListener {
            dealVideo()
        }
        // The player's callbacks drive cover visibility: first frame hides it, completion shows it
        // again.
        this.view!!.player?.listener = object : MediaPlayListener {
            override fun onRenderedFirstFrame() {
                hideCover()
            }

            override fun onCompletion() {
                showCover()
            }
        }
    }

    private fun hideCover() {
        view!!.iv_cover.visibility = GONE
        view!!.iv_play.visibility = GONE
    }

    private fun showCover() {
        view!!.iv_cover.visibility = VISIBLE
        view!!.iv_play.visibility = VISIBLE
    }

    // Leaving the foreground stops playback rather than pausing it, so returning needs a fresh
    // start from the tag.
    override fun onPause() {
        super.onPause()
        showCover()
        stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback is stopped first, then the player's resources are released.
        view!!.player.stop()
        view!!.player?.release()
    }

    private fun dealVideo() {
        // A playing player is paused, a paused one is resumed, and any other state, such as never
        // started or stopped, starts from the source.
        if (view!!.player?.isPlaying == true) {
            view!!.iv_play.visibility = VISIBLE
            pause()
        } else if (view!!.player.isPausing) {
            view!!.iv_play.visibility = GONE
            resume()
        } else {
            start()
        }
    }

    // Returns true only if the player was paused and has been restarted; otherwise nothing
    // changes.
    private fun resume() =
        if (view!!.player.isPausing) {
            view!!.iv_play.visibility = GONE
            view!!.player.start()
            true
        } else {
            false
        }


    private fun start() {
        val source = view!!.player?.tag as? String
        // Does nothing without a String source or while already playing; otherwise it sets the
        // data source again on each start.
        if (source != null && !view!!.player.isPlaying) {
            //准备源
            view!!.player.dataSource = Uri.parse(source)
            //开始播放
            view!!.player.start()
        }
    }

    private fun stop() {
        showCover()
        view!!.player.stop()
    }

    // Returns true only if the player was playing and is now paused, with the play icon shown.
    private fun pause() =
        if (view!!.player.isPlaying) {
            view!!.iv_play?.visibility = VISIBLE
            view!!.player?.pause()
            true
        } else {
            false
        }


    companion object {
        fun newInstance(model: String): Fragment = GalleryPreviewVideoFragment().apply {
            arguments = Bundle().apply {
                putString("TAG_MODEL", model)
            }
        }
    }
}
