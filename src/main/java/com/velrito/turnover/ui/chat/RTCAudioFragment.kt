/*
 * Runs the audio call screen for one RTCClient, which newInstance stores and which must be set
 * before onViewCreated reads it. On view creation it picks the remote number from the session
 * status, binds the avatar and name, starts a background contact lookup, wires the three buttons
 * and applies the current status and mute and speaker tints. Afterwards the session side drives
 * the screen through the RTCFragmentDelegate methods setSessionStatus and setDuration. Button
 * clicks either toggle client state and re-tint the matching button, or stop the call through
 * rtcManager.
 */
package com.velrito.turnover.ui.chat

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.contact.ContactProvider
import com.velrito.turnover.common.extension.runIO
import com.velrito.turnover.common.extension.runMain
import com.velrito.turnover.common.extension.toDuration
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.rtc.RTCClient
import com.velrito.turnover.manager.rtc.RTCSessionStatus
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverButton

class RTCAudioFragment: BaseFragment(), RTCFragmentDelegate, View.OnClickListener {

    companion object {
        const val TAG = "RTCAudioFragment"

        /**
         * The client is assigned as a plain field here, so newInstance is the way to build this
         * fragment; the lateinit client is read as soon as the view is created.
         */
        fun newInstance(client: RTCClient) = RTCAudioFragment().apply {
            this.client = client
        }
    }

    private lateinit var client: RTCClient

    override fun tintComponent(component: TextView, color: Int) {
        // The super qualifier picks the RTCFragmentDelegate implementation of tintComponent and
        // runs it unchanged.
        super<RTCFragmentDelegate>.tintComponent(component, color)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rtc_audio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // While calling out, the other party is the responder; in any other status this screen
        // shows the originator instead.
        val phone = if (client.sessionStatus == RTCSessionStatus.CALLING) {
            client.responder
        } else {
            client.originator
        }
        client.refreshSpeaker()

        requireView().findViewById<AvatarView>(R.id.avatar).bind(phone, requireView().findViewById(R.id.name))
        checkContact(phone)

        requireView().findViewById<TextView>(R.id.mute).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.speaker).setOnClickListener(this)
        requireView().findViewById<TurnoverButton>(R.id.refuse).setOnClickListener(this)

        // Status is applied before the tints, so in CALLING the mute and speaker buttons are
        // already hidden when they get colored.
        setSessionStatus(client.sessionStatus)
        tintComponent(requireView().findViewById<TextView>(R.id.mute), if (client.isMute) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
        tintComponent(requireView().findViewById<TextView>(R.id.speaker), if (client.isSpeaker) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<ImageView>(R.id.background).setImageBitmap(null)
    }

    // Shows the stranger label when the number is not among the contacts
    private fun checkContact(phone: String) {
        // The lookup runs off the main thread. The label change is posted back with runMain, and
        // the safe call on view means nothing happens if the view has gone by then.
        runIO {
            val contact = ContactProvider().loadContact(phone)
            // A found contact leaves the stranger label as the layout defines it.
            if (contact != null) return@runIO
            runMain {
                view?.findViewById<TextView>(R.id.stranger)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.refuse -> {
                rtcManager.stopRTC(client)
            }
            R.id.mute -> {
                client.switchMute()
                // The tint reads the value after toggling, so the button gets the darker color
                // when mute is on and the lighter one when off.
                tintComponent(requireView().findViewById<TextView>(R.id.mute), if (client.isMute) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
            }
            R.id.speaker -> {
                client.switchSpeaker()
                tintComponent(requireView().findViewById<TextView>(R.id.speaker), if (client.isSpeaker) Color.parseColor("#2F2F2F") else Color.parseColor("#7D7D7D"))
            }
        }
    }

    override fun setSessionStatus(status: RTCSessionStatus) {
        // Only CALLING and CONNECTED change button visibility: CALLING hides mute and speaker, and
        // CONNECTED shows them again. CONNECTED, BUSY and ON_THE_PHONE also vibrate when the host
        // is an RTCChatActivity. BUSY and ON_THE_PHONE show the same text, and any status not
        // listed leaves the screen unchanged.
        when(status) {
            RTCSessionStatus.STANDBY -> {
                requireView().findViewById<TextView>(R.id.state).text = "STANDBY"
            }
            RTCSessionStatus.INCOMING -> {
                requireView().findViewById<TextView>(R.id.state).text = "INCOMING"
            }
            RTCSessionStatus.CALLING -> {
                requireView().findViewById<TextView>(R.id.state).text = "正在呼叫..."
                requireView().findViewById<TextView>(R.id.mute).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.speaker).visibility = View.GONE
            }
            RTCSessionStatus.CONNECTING -> {
                requireView().findViewById<TextView>(R.id.state).text = "连接中..."
            }
            RTCSessionStatus.CONNECTED -> {
                // The label starts at zero on connect; later setDuration calls overwrite it.
                requireView().findViewById<TextView>(R.id.state).text = "00:00"
                requireView().findViewById<TextView>(R.id.mute).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.speaker).visibility = View.VISIBLE
                (activity as? RTCChatActivity)?.vibrate()
            }
            RTCSessionStatus.CLOSED -> {
                requireView().findViewById<TextView>(R.id.state).text = "已挂断"
            }
            RTCSessionStatus.DISCONNECTED -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方已挂断"
            }
            RTCSessionStatus.FAILED -> {
                requireView().findViewById<TextView>(R.id.state).text = "连接失败"
            }
            RTCSessionStatus.REFUSE -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方已拒绝"
            }
            RTCSessionStatus.BUSY -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方正在通话中，请稍后再拨"
                (activity as? RTCChatActivity)?.vibrate()
            }
            RTCSessionStatus.ON_THE_PHONE -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方正在通话中，请稍后再拨"
                (activity as? RTCChatActivity)?.vibrate()
            }
            RTCSessionStatus.TIMEOUT -> {
                requireView().findViewById<TextView>(R.id.state).text = "对方正忙，无人接听"
            }
            else -> {
            }
        }
    }

    override fun setDuration(seconds: Int) {
        // The 1000L makes the product a Long in milliseconds, so 65 seconds becomes 65000 before
        // toDuration formats it.
        requireView().findViewById<TextView>(R.id.state).text = (seconds * 1000L).toDuration()
    }
}
