/*
 * Shows the incoming-call screen for one RTCClient, which must be attached through newInstance
 * before the view is built. onViewCreated fills in the caller's avatar and name and sets the
 * prompt text from the media type. It then wires the refuse and answer buttons to rtcManager and
 * asks for runtime permissions. A denied permission opens a non-cancelable alert whose only button
 * refuses the call. The host later passes session states to setSessionStatus, which rewrites the
 * same prompt label.
 */
package com.velrito.turnover.ui.chat

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.rtc.RTCClient
import com.velrito.turnover.manager.rtc.RTCSessionStatus
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverButton
import com.tbruyelle.rxpermissions2.RxPermissions

class RTCIncomingFragment : BaseFragment(), RTCFragmentDelegate {
    /**
     * Only newInstance sets this, and reading it before then throws, so every lifecycle method
     * here depends on that factory.
     */
    private lateinit var client: RTCClient
    /**
     * Created in onCreate, which runs before onViewCreated calls checkPermissions.
     */
    private lateinit var rxPermissions: RxPermissions

    override fun tintComponent(component: TextView, color: Int) {
        // The qualified super call picks the RTCFragmentDelegate default implementation.
        super<RTCFragmentDelegate>.tintComponent(component, color)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_rtc_incoming, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with (requireView().findViewById<AvatarView>(R.id.avatar)) {
            // bind gets the name TextView along with the originator, so one call fills both views.
            bind(client.originator, requireView().findViewById<TextView>(R.id.name))
        }
        // For media type 2 the prompt is hidden, though setSessionStatus can show it again later.
        if (client.mediaType == 2) {
            with (requireView().findViewById<TextView>(R.id.incoming)) {
                visibility = View.GONE
            }
        } else {
            with (requireView().findViewById<TextView>(R.id.incoming)) {
                // media type 1 is a video call, anything else is a voice call
                text = "邀请您${if (client.mediaType == 1) "视频" else "语音"}通话"
            }
        }

        requireView().findViewById<TurnoverButton>(R.id.refuse).setOnClickListener {
            rtcManager.refuseRTC(client)
        }
        requireView().findViewById<TurnoverButton>(R.id.answer).setOnClickListener {
            rtcManager.answerRTC(client)
        }
        // Runs on every view creation, so the request repeats if the view is rebuilt.
        checkPermissions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the background image's bitmap when the view is torn down.
        with(requireView().findViewById<ImageView>(R.id.background)) {
            setImageBitmap(null)
        }
    }

    private fun checkPermissions() {
        // media types 1 and 2 need the camera too, all others only the microphone
        when (client.mediaType) {
            // Both permissions are requested in one call, and granted is true only when all of
            // them are granted.
            1, 2 -> {
                rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                    if (!granted) {
                        // With no attached context no alert appears and the call is not refused
                        // here.
                        context?.let {
                            it.alert(
                                "请打开相机和麦克风权限",
                                "提示"
                            ) {
                                positiveButton("确定") { rtcManager.refuseRTC(client) }
                            }
                        }?.apply {
                            // Because the alert can't be cancelled, it closes only through its
                            // button, which refuses the call.
                            setCancelable(false)
                            show()
                        }
                    }
                }
            }
            else -> {
                // Same flow as above, but only the microphone is requested.
                rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                    if (!granted) {
                        context?.let {
                            it.alert(
                                "请打开麦克风权限",
                                "提示"
                            ) {
                                positiveButton("确定") { rtcManager.refuseRTC(client) }
                            }
                        }?.apply {
                            setCancelable(false)
                            show()
                        }
                    }
                }
            }
        }
    }

    override fun setSessionStatus(status: RTCSessionStatus) {
        // Each handled ending state sets the prompt visible again, since it may have been hidden
        // for media type 2. DISCONNECTED and TIMEOUT show the same text, and other statuses leave
        // the screen unchanged.
        when (status) {
            RTCSessionStatus.CLOSED -> {
                with(requireView().findViewById<TextView>(R.id.incoming)) {
                    visibility = View.VISIBLE
                    text = "已挂断"
                }
            }
            RTCSessionStatus.DISCONNECTED -> {
                with(requireView().findViewById<TextView>(R.id.incoming)) {
                    visibility = View.VISIBLE
                    text = "对方已挂断"
                }
            }
            // The busy state also vibrates, but only when the host activity is an RTCChatActivity.
            RTCSessionStatus.ON_THE_PHONE -> {
                with(requireView().findViewById<TextView>(R.id.incoming)) {
                    visibility = View.VISIBLE
                    text = "对方正在通话中，请稍后再拨"
                }
                (activity as? RTCChatActivity)?.vibrate()
            }
            RTCSessionStatus.TIMEOUT -> {
                with(requireView().findViewById<TextView>(R.id.incoming)) {
                    visibility = View.VISIBLE
                    text = "对方已挂断"
                }
            }
            else -> {}
        }
    }

    /**
     * This screen shows no duration, so the value is ignored.
     */
    override fun setDuration(seconds: Int) {}

    companion object {
        const val TAG = "RTCIncomingFragment"

        /**
         * The only place client is set, so create the fragment through this method rather than the
         * constructor.
         */
        fun newInstance(client: RTCClient) = RTCIncomingFragment().apply {
            this.client = client
        }
    }
}
