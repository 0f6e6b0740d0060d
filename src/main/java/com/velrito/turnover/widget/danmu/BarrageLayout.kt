/*
 * Hosts the barrage views and drives spawning with a self-repeating message. start queues
 * TYPE_START; each time it is handled, the adapter is asked for one more holder and the message is
 * queued again after intervalDuration, as long as an adapter is set and not released. release
 * marks the adapter released and clears views and pending ticks. The handler holds the layout only
 * weakly, so a collected layout ends the loop.
 */
package com.velrito.turnover.widget.danmu

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.ViewGroup

import java.lang.ref.WeakReference

class BarrageLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {

    private var adapter: BarrageAdapter<BarrageViewHolder>? = null
    var barrageContext = BarrageContext.create()
    private val handler by lazy { BarrageHandler(WeakReference(this)) }

    /**
     * Children are placed by each view holder from its animation progress, not by this pass.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (adapter == null) return
    }

    fun setBarrageAdapter(adapter: BarrageAdapter<*>) {
        this.adapter = adapter as BarrageAdapter<BarrageViewHolder>
        // From here on, the tick interval is read from the adapter's context.
        barrageContext = adapter.barrageContext
    }

    private fun checkAdapter() {
        adapter ?: throw RuntimeException("adapter must not be null")
    }

    fun start() {
        // A queued tick means the loop is already running; queuing another would double the spawn
        // rate.
        if (!handler.hasMessages(TYPE_START)) {
            removeAllViews()
            adapter?.isReleased = false
            checkAdapter()
            handler.sendEmptyMessage(TYPE_START)
        }
    }

    fun release() {
        val owner = this
        owner.adapter?.isReleased = true
        owner.removeAllViews()
        owner.adapter?.release()
        handler.removeMessages(TYPE_START)
    }

    private fun isRunning() = !(adapter == null || adapter!!.isReleased)

    companion object {

        const val TYPE_START = 1

        class BarrageHandler(var layout: WeakReference<BarrageLayout>) : Handler() {

            override fun handleMessage(msg: Message?) {
                msg?.let {
                    layout.get()?.let {
                        val barrageContext = it.barrageContext
                        when (msg.what) {
                            TYPE_START -> {
                                if (it.isRunning()) {
                                    it.adapter?.createViewHolderIfNeed(it)
                                    sendEmptyMessageDelayed(TYPE_START, barrageContext.intervalDuration)
                                }
                            }

                        }
                    }

                }

            }
        }
    }

}
