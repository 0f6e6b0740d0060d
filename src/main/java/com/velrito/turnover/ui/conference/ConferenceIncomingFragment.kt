/*
 * The screen for an incoming conference invitation. It rings, shows the host and the invited
 * members in a five-column grid, and asks for camera and microphone permission. Refusing tells
 * conferenceManager and closes the activity. Answering joins the conference and then either
 * switches to the conference fragment or closes the activity. setConference must be called before
 * the view is built, or the host and members stay blank and both buttons act on nothing.
 */
package com.velrito.turnover.ui.conference

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.push.PushAgent
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.alert
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.manager.conference.ConferenceModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TurnoverButton
import com.tbruyelle.rxpermissions2.RxPermissions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConferenceIncomingFragment: BaseFragment(), View.OnClickListener {
    companion object {
        const val TAG = "ConferenceIncomingFragment"

        /**
         * No arguments are set here; the conference arrives only through setConference.
         */
        fun newInstance() = ConferenceIncomingFragment()
    }

    private var conference: ConferenceModel? = null
    private lateinit var rxPermissions: RxPermissions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created in onCreate so it exists before checkPermissions runs in onViewCreated.
        rxPermissions = RxPermissions(this)

        // The adapter is built before the view exists, so onViewCreated can attach it and fill it.
        adapter = ConferenceMemberIncomingAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_conference_incoming, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This registration is undone in onDestroyView, so end events reach the fragment only
        // while its view exists.
        EventBus.getDefault().register(this)
        // The ring keeps playing until either button is clicked.
        PushAgent.INSTANCE.startSound(view.context)

        requireView().findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = GridLayoutManager(context, 5)
            adapter = this@ConferenceIncomingFragment.adapter
        }

        conference?.let {
            requireView().findViewById<AvatarView>(R.id.avatar).bind(it.host, requireView().findViewById(R.id.name))

            adapter.addAll(it.members)
        }

        requireView().findViewById<TurnoverButton>(R.id.refuse).setOnClickListener(this)
        requireView().findViewById<TurnoverButton>(R.id.answer).setOnClickListener(this)

        // The check runs on entry without an action, so a denial shows the alert right away, while
        // a grant does nothing until answer is tapped.
        checkPermissions()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        // The sound stops before branching, so any click silences it.
        PushAgent.INSTANCE.stopSound()
        when(v?.id){
            R.id.refuse -> {
                conference?.let {
                    conferenceManager.refuseConference(it)
                }
                // The activity closes even when no conference was set.
                activity?.finish()
            }
            R.id.answer -> {
                // Permissions are requested again, and the join happens only if both are granted.
                checkPermissions {
                    conference?.let {
                        joinConference(it)
                    }
                }
            }
        }
    }

    private lateinit var adapter: ConferenceMemberIncomingAdapter

    fun setConference(conference: ConferenceModel) {
        this.conference = conference
    }

    /**
     * Loading is shown before the join call and dismissed inside its callback. On failure the
     * error text, or a default message, is toasted and the activity closes.
     */
    private fun joinConference(conference: ConferenceModel) {
        activity?.also { activity ->
            (activity as? BaseActivity)?.showLoading()
            conferenceManager.joinConference(conference) { success, error ->
                (activity as? BaseActivity)?.dismissLoading()

                if (success) {
                    (activity as? ConferenceActivity)?.showConferenceFragment()
                } else {
                    activity.toast(error ?: "加入群视频失败")
                    activity.finish()
                }
            }
        }
    }

    /**
     * RxPermissions emits true here only when every requested permission is granted. On denial a
     * non-cancelable alert appears whose button does nothing further, and the action is skipped.
     */
    private fun checkPermissions(action: (() -> Unit)? = null) {
        rxPermissions.request(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ).subscribe {
            if (!it) {
                // If the fragment has no context, no alert is shown.
                context?.alert("请打开相机和麦克风权限", "提示") {
                    positiveButton("确定") {}
                }?.apply {
                    isCancelable = false
                    show()
                }
            } else {
                action?.invoke()
            }
        }
    }

    /**
     * Delivered on the main thread, so finishing the activity is allowed. Actions other than the
     * end event are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when(event.action) {
            "event_conference_end" -> {
                activity?.finish()
            }
        }
    }
}
