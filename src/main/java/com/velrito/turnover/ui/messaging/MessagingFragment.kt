/*
 * Shows the user's chat sessions in a swipeable list and offers a title-bar popup menu that opens
 * other screens. The adapter and swipe listener are made in onCreate, and the view is wired up in
 * onViewCreated, which also registers with EventBus; onDestroyView unregisters, so the two calls
 * stay paired with each view. The list is filled only when an "event_session_normal_sort_changed"
 * event arrives and reloadSessions reads the sorter's normal sessions. Pin and delete actions come
 * back from the adapter's callbacks, go to sessionManager, and then reset the swipe listener.
 */
package com.velrito.turnover.ui.messaging

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.hubert.guide.core.Controller
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.ui.capture.qrcode.QrCodeActivity
import com.velrito.turnover.ui.chat.ChatGroupActivity
import com.velrito.turnover.ui.chat.ChatInviteActivity
import com.velrito.turnover.ui.chat.addressbook.ChatAddressBookActivity
import com.velrito.turnover.ui.login.RegisterClassActivity
import com.velrito.turnover.widget.SwipeItemTouchListener
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.guide.guideManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessagingFragment : BaseFragment(), View.OnClickListener, SwipeItemTouchListener.OnSwipeListener {

    private var guideController: Controller? = null
    private lateinit var sessionAdapter: MessagingSessionAdapter
    private lateinit var itemTouchListener: SwipeItemTouchListener

    /**
     * Built lazily on first use, then reused; every menu row sends its clicks to onClick.
     */
    private val popupView by lazy {
        View.inflate(context, R.layout.popup_layout_messaging, null).also {
            it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            it.findViewById<TextView>(R.id.invite_contact).setOnClickListener(this)
            it.findViewById<TextView>(R.id.create_group).setOnClickListener(this)
            it.findViewById<TextView>(R.id.scan_qrcode).setOnClickListener(this)
            it.findViewById<TextView>(R.id.join_class).setOnClickListener(this)
        }
    }

    /**
     * A background drawable is set alongside outside-touchable so that a tap outside the popup
     * dismisses it.
     */
    private val popupWindow by lazy {
        PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also {
                    it.setBackgroundDrawable(ColorDrawable())
                    it.isFocusable = true
                    it.isOutsideTouchable = true
                    // Rotate the title bar button back when the menu closes
                    it.setOnDismissListener {
                        requireView().findViewById<TextView>(R.id.tb_right).animate().rotation(0f).setDuration(300)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Made in onCreate, not with the view, so the same adapter and listener are reused if the
        // view is destroyed and created again.
        sessionAdapter = MessagingSessionAdapter({ topSession(it) }, { deleteSession(it) })
        itemTouchListener = SwipeItemTouchListener(context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messaging, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)

        // From API 23 on, the title bar is padded down by the status bar height so it sits below
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<TitleBar>(R.id.title_bar).padding(top = view.context.statusBarHeight)
        }

        requireView().findViewById<TitleBar>(R.id.title_bar).setRightClickListener(this)
        requireView().findViewById<TextView>(R.id.tb_contact).setOnClickListener(this)

        requireView().findViewById<RecyclerView>(R.id.session_list).run {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, notifyItemChanged redraws a row in place without a change
            // animation.
            itemAnimator = null
            adapter = sessionAdapter
            addOnItemTouchListener(itemTouchListener)
        }

        // Getting sessions into the list is left to the sort-changed event handled in onEventBus.
        sessionManager.sorter.prepareNormalSessions()

        requireView().findViewById<TextView>(R.id.tb_right).let {
            // The controller is kept so that onBackPress can tell whether the guide is showing.
            guideController = guideManager.showMessageTitleRightGuide(this, it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns true while the guide is on screen and false when it is hidden or was never created,
     * so the caller can decide whether back was consumed.
     */
    fun onBackPress() = guideController?.isShowing ?: false

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tb_right -> {
                // Turns the button to 135 degrees; the popup's dismiss listener turns it back to
                // 0. The menu is anchored below the title bar and aligned to its end.
                v.animate().rotation(135f).setDuration(300)
                popupWindow.showAsDropDown(requireView().findViewById(R.id.title_bar), 0, 0, Gravity.END)
            }
            R.id.tb_contact -> {
                context?.startActivity(Intent(context, ChatAddressBookActivity::class.java))
            }
            R.id.invite_contact -> {
                context?.startActivity(Intent(context, ChatInviteActivity::class.java))
                popupWindow.dismiss()
            }
            R.id.create_group -> {
                context?.startActivity(Intent(context, ChatGroupActivity::class.java))
                popupWindow.dismiss()
            }
            R.id.scan_qrcode -> {
                context?.startActivity(Intent(context, QrCodeActivity::class.java))
                popupWindow.dismiss()
            }
            R.id.join_class -> {
                context?.startActivity(Intent(context, RegisterClassActivity::class.java))
                popupWindow.dismiss()
            }
        }
    }

    /**
     * The list is copied into a mutable list before it goes to the adapter, and the empty
     * placeholder is shown only when there are no sessions.
     */
    private fun reloadSessions() {
        val sessions = sessionManager.sorter.getNormalSessions().toMutableList()
        sessionAdapter.reset(sessions)
        requireView().findViewById<TextView>(R.id.empty).visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
    }

    // Toggles whether the session is pinned to the top
    private fun topSession(session: SessionModel) {
        // A positive top index means the session is already pinned, so it is unpinned; any other
        // value pins it.
        if (sessionManager.sorter.topIndex(session) > 0) sessionManager.sorter.untopSession(session)
        else sessionManager.sorter.topSession(session)
        itemTouchListener.reset()
    }

    private fun deleteSession(session: SessionModel) {
        // The completion callback is empty, so the list is not changed here directly.
        sessionManager.deleteSession(session) {}
        itemTouchListener.reset()
    }

    /**
     * Delivered on the main thread because both branches update views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_session_normal_sort_changed" -> {
                reloadSessions()
            }
            "session_message_changed" -> {
                // obj1 must be a String here, or the cast throws. Every row whose id matches is
                // redrawn, so duplicate ids are all refreshed.
                val sessionId = event.obj1 as String
                sessionAdapter.getItems().forEachIndexed { index, sessionModel ->
                    if (sessionModel.id == sessionId) sessionAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    override fun onSwipe(position: Int, fraction: Float) {
        // Negative positions are ignored. If the row has no bound holder (for example, it is
        // scrolled off screen), the safe cast yields null and nothing is recolored.
        if (position < 0) return
        (requireView().findViewById<RecyclerView>(R.id.session_list).findViewHolderForAdapterPosition(position) as? MessagingSessionAdapter.ViewHolder)
                ?.updateColor(position, fraction)
    }

    /**
     * Every row can be swiped.
     */
    override fun canSwipe(position: Int) = true

    companion object {
        const val TAG = "MessagingFragment"

        /**
         * Takes no arguments, so the fragment needs no bundle to start.
         */
        fun newInstance() = MessagingFragment()
    }
}
