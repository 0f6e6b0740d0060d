/*
 * Shows a one-to-one video call screen for an RTCClient and relays the user's taps back to the
 * client and rtcManager. The client must be handed in through newInstance before the view exists,
 * because onViewCreated reads it straight away. In onViewCreated the large renderer is initialised
 * and attached, the listeners are wired up and the current status is applied once. After that,
 * status and duration updates come in through setSessionStatus and setDuration. Once a call
 * connects, the small renderer is initialised and the two renderers get opposite sink flags.
 */
package com.velrito.turnover.ui.chat

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toDuration
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.rtc.RTCClient
import com.velrito.turnover.manager.rtc.RTCSessionStatus
import com.velrito.turnover.ui.basic.BaseFragment
import kotlinx.android.synthetic.main.fragment_rtc_video.*
import org.webrtc.RendererCommon

class RTCVideoFragment : BaseFragment(), RTCFragmentDelegate, View.OnClickListener {

    companion object {
        const val TAG = "RTCVideoFragment"

        /** @return A new instance of fragment RTCVideoFragment.
         */
        fun newInstance(client: RTCClient): RTCVideoFragment {
            // Assigning client here is the only way the lateinit field gets set, so building the
            // fragment any other way makes onViewCreated throw.
            return RTCVideoFragment().apply {
                this.client = client
            }
        }
    }

    /**
     * Tapping the small renderer flips this flag. The large renderer always gets its negation and
     * the small renderer gets the flag itself, so the two sinks always hold opposite flags.
     */
    private var localLargeRenderer = false

    private lateinit var client: RTCClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rtc_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // While the status is CALLING the avatar shows the responder; for every other status it
        // shows the originator.
        when (client.sessionStatus) {
            RTCSessionStatus.CALLING -> client.responder
            else -> client.originator
        }.let {
            avatar.bind(it, name)
        }

        client.refreshSpeaker()

        // eglBase must be non-null at this point. Only the large renderer is initialised here; the
        // small one is initialised when the status becomes CONNECTED.
        large_renderer.init(rtcManager.eglBase!!.eglBaseContext, null)
        large_renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        large_renderer.setEnableHardwareScaler(false)

        small_renderer.setOnClickListener(this)
        // The touch listener returns false until a drag passes the slop, so the click listener
        // still fires on a plain tap.
        small_renderer.setOnTouchListener(RendererTouchListener(context))
        small_renderer.setZOrderMediaOverlay(true)

        front.setOnClickListener(this)
        mute.setOnClickListener(this)
        speaker.setOnClickListener(this)
        refuse.setOnClickListener(this)

        // The false flag matches localLargeRenderer's initial false value, which keeps this call
        // consistent with the swap logic.
        client.setVideoSink(large_renderer, false)

        // Replaying the current status makes a view created mid-call show the right text and
        // buttons.
        setSessionStatus(client.sessionStatus)
        // The same two colours are used again in onClick, so the tint always follows the isMute
        // and isSpeaker flags after each toggle.
        tintComponent(mute, if (client.isMute) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
        tintComponent(speaker, if (client.isSpeaker) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        large_renderer.release()
        small_renderer.release()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.front -> client.switchCamera()
            R.id.mute -> {
                client.switchMute()
                tintComponent(mute, if (client.isMute) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
            }
            R.id.refuse -> rtcManager.stopRTC(client)
            R.id.small_renderer -> {
                // Flipping the flag and then re-sending both sinks swaps the video shown in the
                // two renderers.
                localLargeRenderer = !localLargeRenderer

                large_renderer.let {
                    client.setVideoSink(it, !localLargeRenderer)
                }

                small_renderer.let {
                    client.setVideoSink(it, localLargeRenderer)
                }
            }
            R.id.speaker -> {
                client.switchSpeaker()
                tintComponent(speaker, if (client.isSpeaker) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
            }
        }
    }

    /**
     * Each status writes its own text into state. CALLING hides mute and speaker, and CONNECTED
     * shows them again.
     */
    override fun setSessionStatus(status: RTCSessionStatus) {
        when (status) {
            RTCSessionStatus.STANDBY -> {
                state.text = "STANDBY"
            }

            RTCSessionStatus.CALLING -> {
                state.text = "正在呼叫..."

                mute.visibility = View.GONE
                speaker.visibility = View.GONE
            }

            RTCSessionStatus.INCOMING -> {
                state.text = "INCOMING"
            }

            RTCSessionStatus.CONNECTING -> {
                state.text = "连接中..."
            }

            RTCSessionStatus.CONNECTED -> {
                state.text = "00:00"

                mute.visibility = View.VISIBLE
                speaker.visibility = View.VISIBLE

                small_renderer.visibility = View.VISIBLE
                // On CONNECTED the small renderer is initialised, and both sinks are then re-sent
                // with the current flag.
                small_renderer.init(rtcManager.eglBase!!.eglBaseContext, null)
                small_renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                small_renderer.setEnableHardwareScaler(false)

                large_renderer.let {
                    client.setVideoSink(it, !localLargeRenderer)
                }

                small_renderer.let {
                    client.setVideoSink(it, localLargeRenderer)
                }

                (activity as? RTCChatActivity)?.vibrate()
            }

            RTCSessionStatus.CLOSED -> {
                state.text = "已挂断"
            }

            RTCSessionStatus.DISCONNECTED -> {
                state.text = "对方已挂断"
            }

            RTCSessionStatus.FAILED -> {
                state.text = "连接失败"
            }

            RTCSessionStatus.REFUSE -> {
                state.text = "对方已拒绝"
            }

            // BUSY and ON_THE_PHONE show the same text, and both vibrate through the host activity
            // when it is an RTCChatActivity.
            RTCSessionStatus.BUSY -> {
                state.text = "对方正在通话中，请稍后再拨"

                (activity as? RTCChatActivity)?.vibrate()
            }

            RTCSessionStatus.ON_THE_PHONE -> {
                state.text = "对方正在通话中，请稍后再拨"

                (activity as? RTCChatActivity)?.vibrate()
            }

            RTCSessionStatus.TIMEOUT -> {
                state.text = "对方正忙，无人接听"
            }
        }
    }

    override fun setDuration(seconds: Int) {
        // The seconds are converted to a Long before the multiplication, so 65 becomes 65000L
        // milliseconds with no Int overflow.
        state.text = (seconds * 1000L).toDuration()
    }
}
