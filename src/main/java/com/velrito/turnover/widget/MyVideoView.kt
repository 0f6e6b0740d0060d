/*
 * A FrameLayout that plays a video from a String path, a MessageModel or a PhotoModel, and acts as
 * its own player listener. It shows a thumbnail, a play button, a loading view (progressBar) and a
 * seekable progress bar (progress_bar). setVideoData must come first; startVideo turns the stored
 * data into a path and hands it to start. Player callbacks swap the thumbnail and controls, and a
 * runnable reposted every 33 ms feeds the playback position into progress_bar. Dragging the bar
 * pauses and seeks, and onSeekProcessed resumes playback; detaching stops and releases the player.
 */
package com.velrito.turnover.widget

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.navigationBarHeight
import com.velrito.turnover.common.extension.isNavigationBarShow
import com.velrito.turnover.manager.media.MediaDownloader
import com.velrito.turnover.manager.media.PhotoModel
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.widget.video.ExoVideoPlayer
import com.velrito.turnover.widget.video.MediaPlayListener
import kotlinx.android.synthetic.main.layout_video_view.view.*

class MyVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), MediaPlayListener {
    // Every method has an empty default body, so an implementer overrides only the events it
    // needs.
    interface VideoListener {
        fun onStart() {}
        fun onStop() {}
        fun onPause() {}
        fun onComplete() {}
    }

    // Holds whichever type the last setVideoData overload stored; startVideo checks its runtime
    // type and does nothing when it is null.
    private var videoData: Any? = null
    private var videoListener: VideoListener? = null
    var onPrepared: (() -> Unit)? = null
    // The path last passed to start, compared there to decide whether the player needs a new data
    // source.
    private var filePath: String? = null
    // Set only by a drag on the progress bar, so that the next completed seek restarts playback;
    // it is cleared there, so other seeks do not resume on their own.
    private var isPauseForChangeProgress = false

    init {
        inflate(context, R.layout.layout_video_view, this)
        // The progress bar stays hidden until showVideo runs on the first rendered frame.
        progress_bar.visibility = GONE

        play_video.setOnClickListener { startVideo() }

        progress_bar.setOnProgressBarListener(object : VideoProgressBar.OnProgressBarListener {
            override fun start() {
                startVideo()
            }

            override fun stop() {
                pause()
            }

            override fun changeProgress(progress: Float) {
                isPauseForChangeProgress = true
                pause()
                // progress is scaled by the duration, so 0.5 on a 60000 duration seeks to 30000.
                // The flag set above makes onSeekProcessed resume playback once this seek
                // completes.
                video.seekTo((progress * video.duration).toLong())
            }
        })

        video.listener = this
    }

    // Removing the runnable before posting it keeps a single polling loop when a first frame is
    // rendered again.
    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        showVideo()
        removeCallbacks(runnable)
        postDelayed(runnable, 33L)
    }

    override fun onSeekProcessed() {
        super.onSeekProcessed()
        if (isPauseForChangeProgress) {
            isPauseForChangeProgress = false
            startVideo()
        }
    }

    override fun onPrepared() {
        super.onPrepared()
        onPrepared?.invoke()
    }

    // Resets the controls like stopVideo but does not stop the player; hiding the video view and
    // notifying the listener are posted 10 ms later, after the thumbnail is already visible.
    override fun onCompletion() {
        super.onCompletion()
        removeCallbacks(runnable)

        video_thumb.visibility = VISIBLE
        play_video.visibility = VISIBLE
        progress_bar.progress = 0f
        progress_bar.visibility = GONE
        progress_bar.stop()

        video.postDelayed(object : Runnable {
            override fun run() {
                video.visibility = GONE
            }
        }, 10)

        video.postDelayed(object : Runnable {
            override fun run() {
                videoListener?.onComplete()
            }
        }, 10)
    }

    // Adds the navigation bar height to the current bottom padding, so each call adds it again.
    fun navigationDetail(activity: Activity?) {
        if (activity != null && activity.isNavigationBarShow()) {

            progress_layout.setPadding(progress_layout.paddingLeft, progress_layout.paddingTop,
                    progress_layout.paddingRight, progress_layout.paddingBottom + activity.navigationBarHeight)
        }
    }

    // Also adds to the existing padding rather than replacing it.
    fun addBottomPadding(paddingBottom: Int) {
        progress_layout.setPadding(progress_layout.paddingLeft, progress_layout.paddingTop,
                progress_layout.paddingRight, progress_layout.paddingBottom + paddingBottom)
    }

    private fun showVideo() {
        video_thumb.visibility = GONE
        play_video.visibility = GONE
        // Duration is in milliseconds, and integer division truncates, so 65400 becomes 65.
        progress_bar.videoSize = (video.duration / 1000).toInt()

        progress_bar.visibility = VISIBLE
    }

    // Only the controls are changed here; the player itself is neither paused nor resumed.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.GONE) {
            removeCallbacks(runnable)
            video_thumb.visibility = View.GONE
            play_video.visibility = GONE
            progress_bar.progress = 0f
            progress_bar.visibility = GONE
            progress_bar.stop()
        } else if (visibility == View.VISIBLE) {
            video_thumb.visibility = View.VISIBLE
            play_video.visibility = VISIBLE
            progress_bar.visibility = VISIBLE
        }
    }

    // stopVideo resets the UI and the listener hears onStop before the player is released.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopVideo()
        video.release()
    }

    fun startVideo() {
        val videoData = videoData
        // The loading view stays up while the path is resolved, and every branch hides it again.
        progressBar.visibility = View.VISIBLE
        video.visibility = View.VISIBLE
        play_video.visibility = View.GONE
        if (videoData is MessageModel) {
            // The message media is prepared through a callback; on failure only the loading view
            // is hidden, and the play button stays hidden.
            MediaDownloader.INSTANCE.prepareMessage(videoData) { isSuccess, filePath ->
                progressBar.visibility = GONE
                if (isSuccess) {
                    start(filePath)
                }
            }
        } else if (videoData is PhotoModel) {
            progressBar.visibility = GONE
            start(videoData.data)
        } else if (videoData is String) {
            progressBar.visibility = GONE
            start(videoData)
        }
    }

    // Refreshes the progress bar about every 33 ms while the video is playing
    private val runnable = object : Runnable {
        override fun run() {
            if (video.isPlaying) {
                // Position as a percentage: 15000 of a 60000 duration gives 25f.
                progress_bar.progress = video.currentPosition * 100f / video.duration
                // Reposts itself only while playing, so the loop ends on its own after a pause or
                // the end of the video.
                postDelayed(this, 33L)
            }
        }
    }

    fun start(filePath: String?) {
        // A repeated path keeps the loaded source, so a paused video can continue; two null paths
        // also count as equal.
        if (!filePath.equals(this.filePath)) {
            video.dataSource = Uri.parse(filePath)
        }
        // If the player is not paused, playback starts again from 0; if it is paused, playback
        // continues from the current or just-sought position.
        if (!video.isPausing) {
            video.seekTo(0)
        }
        video.start()
        progress_bar.start()
        postDelayed(runnable, 33L)

        this.filePath = filePath

        videoListener?.onStart()
    }

    // The bar is stopped, polling ends, the play button is shown and the listener is told, even
    // when the player was not playing.
    fun pause() {
        if (video.isPlaying) {
            video.pause()
        }
        progress_bar.stop()
        removeCallbacks(runnable)
        play_video.visibility = VISIBLE

        videoListener?.onPause()
    }

    fun scaleVideo(scale: Float, isAnimate: Boolean) {
        if (isAnimate) {
            // The animated branch uses the view's property animator with its default duration; the
            // other branch scales at once.
            animate().scaleX(scale).scaleY(scale).start()
        } else {
            this.scaleX = scale
            this.scaleY = scale
        }
    }

    private fun stopVideo() {
        videoListener?.onStop()
        video.stop()
        removeCallbacks(runnable)

        video_thumb.visibility = VISIBLE
        play_video.visibility = VISIBLE
        progress_bar.progress = 0f
        progress_bar.visibility = GONE
        progress_bar.stop()

        video.postDelayed(object : Runnable {
            override fun run() {
                video.visibility = GONE
            }
        }, 10L)
    }

    fun setVideoData(videoData: String) {
        this.videoData = videoData
    }

    fun setVideoData(videoData: MessageModel) {
        this.videoData = videoData
    }

    fun setVideoData(videoData: PhotoModel) {
        this.videoData = videoData
    }

    fun setVideoListener(videoListener: VideoListener) {
        this.videoListener = videoListener
    }

    fun setProgressBarBottom(bottom: Int) {
        // The cast requires progress_bar's layout params to be MarginLayoutParams, or it throws
        // ClassCastException.
        val layoutParams = progress_bar.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin = bottom
        progress_bar.requestLayout()
    }

    fun getVideoThumb(): ImageView {
        return video_thumb
    }

    fun getPlay(): ImageView {
        return play_video
    }
}
