/*
 * Plays one video as a pager page, showing a cover image until the first frame renders and a play
 * icon while stopped or paused. onViewCreated stores the video path as the player's tag, and start
 * reads it back, so playback depends on the view having been set up. onResume starts playback only
 * on the page that the host activity or parent fragment reports as selected, after loading the
 * cover and running the enter transition. onPause shows the cover and stops, onDestroyView
 * releases the player, and taps move through pause, resume and start via dealVideo.
 */
package com.velrito.turnover.ui.gallery

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.view.ViewCompat

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForSize
import com.velrito.turnover.common.extension.loadImageWithoutPlaceHolder
import com.velrito.turnover.network.download.FileDownloader
import com.velrito.turnover.widget.video.ExoVideoPlayer
import com.velrito.turnover.widget.video.MediaPlayListener

class SharedPreviewVideoFragment : SharedPreviewBaseFragment(R.layout.fragment_shared_preview_video) {
    companion object {
        fun newInstance(obj: String, objType: String, transitionName: String, position: Int): SharedPreviewVideoFragment {
            val fragment = SharedPreviewVideoFragment()
            val bundle = Bundle()
            bundle.putString("TAG_OBJ_JSON", obj)
            bundle.putString("TAG_OBJ_TYPE", objType)
            bundle.putString("TAG_TRANSITION_NAME", transitionName)
            bundle.putInt("TAG_POSITION", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    val downloader = FileDownloader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = typeVideo
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getVideoData()
        // The tag holds the path that start later parses into the player's data source.
        requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.tag = path
        requireView().findViewById<ImageView>(R.id.iv_cover)!!.loadImageForSize(
            path,
            requireView().findViewById<ImageView>(R.id.iv_cover)!!.width,
            requireView().findViewById<ImageView>(R.id.iv_cover)!!.height
        )
        requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.setOnClickListener {
            dealVideo()
        }
        // The cover and play icon hide once a frame is on screen and come back when playback
        // completes, so a finished video shows its cover again.
        requireView().findViewById<ExoVideoPlayer>(R.id.player)?.listener = object : MediaPlayListener {
            override fun onRenderedFirstFrame() {
                hideCover()
            }

            override fun onCompletion() {
                showCover()
            }
        }
        // A long press saves without the permission request the image page makes, and returning
        // true stops the tap handler from also firing.
        requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.setOnLongClickListener {
            onLongSave()
            true
        }
    }

    private fun hideCover() {
        requireView().findViewById<ImageView>(R.id.iv_cover)!!.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_play)!!.visibility = View.GONE
    }

    private fun showCover() {
        requireView().findViewById<ImageView>(R.id.iv_cover)!!.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_play)!!.visibility = View.VISIBLE
    }

    /**
     * Returns the result of startEnter, whose callback starts playback; returning false when the
     * cover view is absent lets the caller start playback directly.
     */
    private fun startPlay(): Boolean {
        if (requireView().findViewById<ImageView>(R.id.iv_cover) != null) {
            ViewCompat.setTransitionName(requireView().findViewById<ImageView>(R.id.iv_cover), transitionName)
            return startEnter(requireView().findViewById<ImageView>(R.id.iv_cover)!!) {
                start()
            }
        }
        return false
    }

    override fun onBackPressed() {
        // The transition name moves to the player so the exit animation starts from the video view
        // rather than the cover.
        ViewCompat.setTransitionName(requireView().findViewById<ExoVideoPlayer>(R.id.player), transitionName)
        startExit(requireView().findViewById<ExoVideoPlayer>(R.id.player)!!)
    }

    override fun onResume() {
        super.onResume()
        // Only the page currently selected by the host starts playback
        if (activity is SharedPreviewActivity && position != (activity as? SharedPreviewActivity)?.selectPosition) {
            return
        }
        if (parentFragment is GalleryPreviewFragment && position != (parentFragment as GalleryPreviewFragment).selectPosition) {
            return
        }
        // Both loader callbacks try the enter transition first and fall back to a plain start when
        // startPlay returns false, so playback begins from either callback.
        requireView().findViewById<ImageView>(R.id.iv_cover)!!.loadImageWithoutPlaceHolder(coverPath, {
            if (!startPlay()) {
                start()
            }
            false
        }, {
            if (!startPlay()) {
                start()
            }
            false
        })
    }

    override fun onPause() {
        super.onPause()
        showCover()
        stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Playback is stopped before the player's resources are released.
        requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.stop()
        requireView().findViewById<ExoVideoPlayer>(R.id.player)?.release()
    }

    /**
     * The order of checks matters: a playing video pauses and shows the play icon, a paused one
     * resumes and hides it, and anything else, such as a stopped or never-started player, starts
     * from the tag path.
     */
    private fun dealVideo() {
        when {
            requireView().findViewById<ExoVideoPlayer>(R.id.player)?.isPlaying == true -> {
                requireView().findViewById<ImageView>(R.id.iv_play)!!.visibility = View.VISIBLE
                pause()
            }
            requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.isPausing -> {
                requireView().findViewById<ImageView>(R.id.iv_play)!!.visibility = View.GONE
                resume()
            }
            else -> {
                start()
            }
        }
    }

    /**
     * Returns true only when the player was paused and has been restarted; otherwise nothing
     * changes.
     */
    private fun resume(): Boolean {
        if (requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.isPausing) {
            requireView().findViewById<ImageView>(R.id.iv_play)!!.visibility = View.GONE
            requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.start()
            return true
        }
        return false
    }

    /**
     * A missing tag does nothing, and the playing check keeps a tap during playback from resetting
     * the data source and restarting the video.
     */
    private fun start() {
        val video = requireView().findViewById<ExoVideoPlayer>(R.id.player)?.tag as? String
        video?.apply {
            if (requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.isPlaying.not()) {
                requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.dataSource = Uri.parse(this)
                requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.start()
            }
        }
    }

    private fun stop() {
        showCover()
        requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.stop()
    }

    /**
     * Returns true only if the player was playing when called.
     */
    private fun pause(): Boolean {
        if (requireView().findViewById<ExoVideoPlayer>(R.id.player)!!.isPlaying) {
            requireView().findViewById<ImageView>(R.id.iv_play)?.apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<ExoVideoPlayer>(R.id.player)?.apply {
                pause()
            }
            return true
        }
        return false
    }
}
