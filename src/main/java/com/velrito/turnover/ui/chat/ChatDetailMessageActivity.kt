/*
 * Shows one chat message full screen, loaded by id from saved state or the launching intent, with
 * a colour scheme picked from its urgent and destroy fields and a content layout picked from its
 * type code. A proximity-sensor listener is registered in onCreate, removed in onPause and
 * registered again in onResume. Near and far events switch AudioPlayer between receiver and
 * speaker output and hold or release a proximity wake lock. Voice and video callbacks set
 * isMediaPrepared, which onDestroy checks before calling messageManager.update with the current
 * time for messages whose source is not 0.
 */
package com.velrito.turnover.ui.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.SensorEventListener
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.common.extension.registerProximityListener
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.showTimeAndBasis
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.extension.unregisterProximityListener
import com.velrito.turnover.common.extension.width
import com.velrito.turnover.common.util.audio.AudioPlayer
import com.velrito.turnover.manager.account.messageManager
import com.velrito.turnover.model.message.MessageModel
import com.velrito.turnover.ui.basic.BaseActivity

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_chat_detail_message.*

import java.util.Date
import java.util.concurrent.TimeUnit

class ChatDetailMessageActivity : BaseActivity() {

    /**
     * Created on first use by getWakeLock and then reused by setScreenOff and setScreenOn.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds at most one pending proximity reaction. Each callback clears it before adding its own,
     * so a newer near or far event cancels the one still waiting.
     */
    private var proximityDisposable = CompositeDisposable()
    /**
     * Non-null only while the proximity listener is registered. onResume relies on this to avoid
     * registering it twice.
     */
    private var listener: SensorEventListener? = null

    /**
     * Runs at once on a new thread: output switches to receiver mode only when the player mode is
     * 0, and the screen turns off only while audio is playing. Clearing first cancels a far-away
     * timer that has not fired yet.
     */
    private val onNear: () -> Unit = {
        proximityDisposable.clear()
        val disposable = Observable.just(1)
            .observeOn(Schedulers.newThread())
            .subscribe {
                if (AudioPlayer.INSTANCE.mode == 0) {
                    AudioPlayer.INSTANCE.changeToReceiverMode(false)
                }

                if (AudioPlayer.INSTANCE.isPlaying()) {
                    setScreenOff()
                }
            }

        proximityDisposable.add(disposable)
    }


    /**
     * The 200 ms delay means a near event within that window cancels this timer, so speaker mode
     * and screen-on are skipped.
     */
    private val onFarAway: () -> Unit = {
        proximityDisposable.clear()
        val disposable = Observable.timer(200, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.newThread())
            .subscribe {
                // 当从近距离移开，强制设置喇叭模式
                if (AudioPlayer.INSTANCE.mode == 2) {
                    AudioPlayer.INSTANCE.changeToSpeakerMode(false)
                }
                setScreenOn()
            }
        proximityDisposable.add(disposable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initData may call finish without setting message, so the isInitialized check must come
        // before setContentView and initView, which both read it.
        initData(savedInstanceState)
        // The activity is already finishing when the message could not be loaded
        if (!::message.isInitialized) return
        setContentView(R.layout.activity_chat_detail_message)
        initView()
        root.setOnClickListener {
            onBackPressed()
        }

        text_linear_layout.setOnClickListener {
            onBackPressed()
        }
        listener = registerProximityListener(onNear, onFarAway)
    }

    /**
     * 锁屏
     */
    fun setScreenOff() {
        // Wake locks are reference counted by default, so the isHeld check stops repeated near
        // events from stacking acquisitions. The 60-second timeout releases the lock even if no
        // far event arrives.
        if (!getWakeLock().isHeld) {
            getWakeLock().acquire(60 * 1000L)
        }
    }

    /**
     * 亮屏
     */
    fun setScreenOn() {
        // Releasing a lock that is not held throws, so release happens only when isHeld is true.
        if (getWakeLock().isHeld) {
            getWakeLock().release()
        }
    }


    /**
     * Assigned only by initData when the lookup succeeds. The lifecycle methods test isInitialized
     * before reading it.
     */
    private lateinit var message: MessageModel

    private var messageId: String? = null

    private fun getWakeLock(): PowerManager.WakeLock {
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG")
        }

        return wakeLock!!
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved id takes precedence over the intent extra.
        val messageId = savedInstanceState?.getString(KEY_MESSAGE_ID) ?: intent.getStringExtra(KEY_MESSAGE_ID)
        // isEmpty treats null and "" alike, so the non-null assertion on the next lookup cannot
        // fail.
        if (TextUtils.isEmpty(messageId)) {
            toast("查询消息失败")
            finish()
            return
        }

        this.messageId = messageId
        val message = messageManager.getMessage(messageId!!)
        if (message != null) {
            this.message = message
        } else {
            toast("查询消息失败")
            finish()
            return
        }
    }

    private fun initView() {
        // urgent is tested first, so an urgent message with destroy 30 gets setUrgentMode, not the
        // burning colours.
        when {
            message.urgent -> setUrgentMode()
            message.destroy > 0 -> setBurningMode()
            else -> setCommonMode()
        }

        // A type code outside 0, 1, 2, 3 and 8 leaves every content view as the layout declares
        // it.
        when (message.type) {
            0 -> {
                setTextType()
            }
            1 -> {
                setImageType()
            }
            2 -> {
                setVideoType()
            }
            3 -> {
                setVoiceType()
            }
            8 -> {
                setImageGroupType()
            }
        }

        // Measures the text against a very large AT_MOST bound in both directions, so it gets its
        // natural size.
        val widthMS = View.MeasureSpec.makeMeasureSpec((1 shl 29) - 1, View.MeasureSpec.AT_MOST)
        text.measure(widthMS, widthMS)

        // Keep the text content below the status bar
        text_layout.setPadding(
            text_layout.paddingLeft,
            text_layout.paddingTop + statusBarHeight,
            text_layout.paddingRight,
            text_layout.paddingBottom
        )
    }


    private fun setBurningMode() {
        mode_hint.visibility = View.VISIBLE
        // The hint shows destroy formatted by showTimeAndBasis, placed into the burning string
        // resource.
        mode_hint.text = String.format(resources.getString(R.string.chat_detail_message_activity_hint_burning), message.destroy.showTimeAndBasis())
        root.setBackgroundColor(Color.parseColor("#2D2F33"))
        mode_hint.setBackgroundColor(Color.parseColor("#1D1D21"))
        mode_hint.setTextColor(Color.parseColor("#898989"))
        text.setTextColor(Color.parseColor("#AFB3BF"))
    }

    private fun setUrgentMode() {

    }

    private fun setCommonMode() {
        mode_hint.visibility = View.GONE

    }

    private fun setTextType() {
        text_layout.visibility = View.VISIBLE
        text.visibility = View.VISIBLE
        text.text = message.content

        voice.visibility = View.GONE
        image.visibility = View.GONE
        video_layout.visibility = View.GONE

        // lineCount is only reliable after layout, hence the post. One line is centred in the
        // parent. For example, a 3-line text is left-aligned and centred vertically instead.
        text.post {
            if (text.lineCount <= 1) {
                text.layoutParams = (text.layoutParams as RelativeLayout.LayoutParams).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            } else {
                text.layoutParams = (text.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.CENTER_IN_PARENT)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }
        }
    }

    private fun setVoiceType() {
        text_layout.visibility = View.VISIBLE
        text.visibility = View.VISIBLE
        text.text = message.content

        voice.visibility = View.VISIBLE
        voice.setupDetail(message)
        image.visibility = View.GONE
        video_layout.visibility = View.GONE


        // Playback starts as soon as the screen opens. isMediaPrepared becomes true only when the
        // callback reports true and the type is 3.
        voice.startPlay {
            isMediaPrepared = (it && message.type == 3)
        }


        voice.setOnClickListener {
            voice.startOrPause()
        }


        // Voice captions always use left alignment, whatever their line count.
        text.layoutParams = (text.layoutParams as RelativeLayout.LayoutParams).apply {
            removeRule(RelativeLayout.CENTER_IN_PARENT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }

        // After layout the voice wrapper is sized to the text area's width divided by 2.5, for
        // example 1000 px gives 400 px.
        voice_wrapper.post {
            voice_wrapper.width((text_layout.measuredWidth / 2.5).toInt())
        }
    }

    private fun setImageType() {
        text_layout.visibility = View.GONE

        image.visibility = View.VISIBLE
        image.loadImage(message.media.image.cellUri)

        video_layout.visibility = View.GONE
    }


    private fun setImageGroupType() {
        text_layout.visibility = View.GONE
        image.visibility = View.GONE
        video_layout.visibility = View.GONE
        recycler_view.visibility = View.VISIBLE

        layout_title.visibility = View.VISIBLE
        iv_back.setOnClickListener {
            this.finish()
        }
        recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(this@ChatDetailMessageActivity.recycler_view)

        recycler_view.adapter = ImageGroupAdapter()

        // The counter starts at "1/count" and follows the first visible page. With 5 images,
        // snapping to the third shows "3/5".
        val count = message.media.imageGroup.images.size
        tv_num.text = "1/$count"
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val findFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // -1 means no item is laid out yet, so the label is left unchanged.
                if (findFirstVisibleItemPosition != -1) {
                    tv_num.text = "${findFirstVisibleItemPosition + 1}/$count"
                }
            }
        })


    }

    /**
     * Reads the message's image list directly, one full-size zoomable PhotoView page per image.
     */
    inner class ImageGroupAdapter() : RecyclerView.Adapter<ImageGroupAdapter.ImageGroupViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageGroupViewHolder {
            return ImageGroupViewHolder(PhotoView(parent.context).apply {
                this.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

            })
        }

        override fun getItemCount(): Int {
            return message.media.imageGroup.images.size
        }

        /**
         * bind reads adapterPosition rather than the position argument. Tapping a page locks
         * repeat clicks and then closes the screen.
         */
        override fun onBindViewHolder(holder: ImageGroupAdapter.ImageGroupViewHolder, position: Int) {
            holder.bind()
            holder.itemView.setOnClickListener {
                it.repeatClickLock()
                this@ChatDetailMessageActivity.finish()
            }
        }

        inner class ImageGroupViewHolder(var view: ImageView) : RecyclerView.ViewHolder(view) {
            fun bind() {
                val media = message.media.imageGroup.images[adapterPosition]
                view.loadImage(media.image)
            }
        }

    }

    /**
     * Set by the voice or video prepared callback, each gated on its own type code. onDestroy
     * requires it for types 2 and 3 before updating the message.
     */
    private var isMediaPrepared = false
    private fun setVideoType() {
        text_layout.visibility = View.GONE
        image.visibility = View.GONE
        video_layout.visibility = View.VISIBLE

        // The thumbnail is loaded from cellUri before playback starts.
        video_layout.getVideoThumb().loadImage(message.media.video.cellUri)
        video_layout.setVideoData(message)

        video_layout.startVideo()
        video_layout.onPrepared = {
            isMediaPrepared = message.type == 2
        }

        // After layout, bottom padding equal to mode_hint's measured height is added to the video
        // area.
        video_layout.post {
            video_layout.addBottomPadding(mode_hint.measuredHeight)
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume listener is already set by onCreate, so registration only happens
        // after onPause has cleared it.
        if (listener == null && ::message.isInitialized) {
            listener = registerProximityListener(onNear, onFarAway)
        }
    }

    override fun onPause() {
        super.onPause()
        // The listener is removed on every pause so the sensor does not keep switching audio while
        // the screen is in the background.
        listener?.let { unregisterProximityListener(it) }
        listener = null
    }

    override fun onDestroy() {
        // The cleanup below runs even when initData finished early. setScreenOn may create the
        // wake lock just to find it not held.
        super.onDestroy()
        proximityDisposable.dispose()
        setScreenOn()
        // Audio is forced back to speaker mode and stopped before leaving.
        AudioPlayer.INSTANCE.changeToSpeakerMode(false)
        AudioPlayer.INSTANCE.stop()

        // Nothing is updated if the message never loaded.
        if (!::message.isInitialized) return

        // Only messages with a non-zero source are updated. For example, a type 3 voice closed
        // before playback prepared returns here without updating, while a type 0 text with source
        // 1 is updated.
        if (message.source != 0) {

            if (message.type == 2 || message.type == 3) {
                if (!isMediaPrepared) {
                    return
                }
            }
            // trueTime is applied to the current Date before it is passed to update.
            messageManager.update(message, Date().trueTime)
        }

    }

    companion object {
        private const val KEY_MESSAGE_ID = "messageId"
        /**
         * Starts the screen with the id under KEY_MESSAGE_ID, which initData reads back from the
         * intent.
         */
        fun jumpActivity(context: Context, messageId: String) {
            context.startActivity(Intent(context, ChatDetailMessageActivity::class.java).apply {
                putExtra(KEY_MESSAGE_ID, messageId)
            })
        }
    }
}
