/*
 * Lists the stranger sessions for one pager page, filtered by the type passed to newInstance: 0
 * and 1 keep sessions whose accost type matches, and any other value keeps all of them. The list
 * is filled only when an EventBus event reports a sort change, and single rows are redrawn when a
 * message changes. Row actions from AccostSessionAdapter toggle pinning or delete a session.
 * Swipes reported by SwipeItemTouchListener recolor the swiped row.
 */
package com.velrito.turnover.ui.chat.accost

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.basic.BaseFragment
import com.velrito.turnover.widget.SwipeItemTouchListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccostFragment : BaseFragment(), SwipeItemTouchListener.OnSwipeListener {

    companion object {
        private const val ARGUMENT_ACCOST_TYPE: String = "argument_accost_type"

        fun newInstance(type: Int): AccostFragment =
            AccostFragment().apply {
                arguments = Bundle().apply { putInt(ARGUMENT_ACCOST_TYPE, type) }
            }
    }

    private lateinit var itemTouchListener: SwipeItemTouchListener
    /**
     * Defaults to 2, the unfiltered case in reloadSessions.
     */
    private var accostType: Int = 2
    private lateinit var sessionAdapter: AccostSessionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over arguments, so a restored page keeps its type. With neither a saved
        // state nor an arguments bundle, the type is 2.
        accostType = savedInstanceState?.getInt(ARGUMENT_ACCOST_TYPE, 2) ?: (arguments?.getInt(ARGUMENT_ACCOST_TYPE) ?: 2)
        sessionAdapter = AccostSessionAdapter({ session ->
            topSession(session)
        }, { session ->
            deleteSession(session)
        })
        itemTouchListener = SwipeItemTouchListener(context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accost, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and unregistered in onDestroyView, so each view lifetime holds one
        // registration.
        EventBus.getDefault().register(this)

        requireView().findViewById<RecyclerView>(R.id.session_list).run {
            layoutManager = LinearLayoutManager(context)
            // With no item animator, notifyItemChanged redraws a row in place.
            itemAnimator = null
            adapter = sessionAdapter
            addOnItemTouchListener(itemTouchListener)
        }

        // Nothing here fills the list directly. Rows appear when onEventBus receives the
        // sort-changed event.
        sessionManager.sorter.prepareStrangerSessions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARGUMENT_ACCOST_TYPE, accostType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun reloadSessions() {
        // Types 0 and 1 filter strangerSessions by the target's accost type. Any other type copies
        // the whole list into a new ArrayList.
        val sessions = when (accostType) {
            0 -> sessionManager.sorter.strangerSessions.filter { sessionManager.accost.getAccostType(it.target) == 0 }.toList()
            1 -> sessionManager.sorter.strangerSessions.filter { sessionManager.accost.getAccostType(it.target) == 1 }.toList()
            else -> ArrayList(sessionManager.sorter.strangerSessions)
        }

        sessionAdapter.reset(sessions)
        requireView().findViewById<TextView>(R.id.empty).isVisible = sessions.isEmpty()
    }

    private fun topSession(session: SessionModel) {
        // Works as a toggle: a topIndex above 0 unpins the session, otherwise it is pinned. For
        // example, topIndex 0 leads to topSession.
        if (sessionManager.sorter.topIndex(session) > 0) {
            sessionManager.sorter.untopSession(session)
        } else {
            sessionManager.sorter.topSession(session)
        }
        itemTouchListener.reset()
    }

    private fun deleteSession(session: SessionModel) {
        sessionManager.deleteSession(session) {
        }
        itemTouchListener.reset()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_session_normal_sort_changed" -> {
                reloadSessions()
            }
            "session_message_changed" -> {
                // obj1 carries the session id. Every row with that id is refreshed, not only the
                // first.
                val sessionId = event.obj1 as String
                sessionAdapter.getItems().withIndex().forEach { (position, item) ->
                    if (item.id == sessionId) {
                        sessionAdapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    /**
     * Every row may be swiped.
     */
    override fun canSwipe(position: Int): Boolean = true

    override fun onSwipe(position: Int, fraction: Float) {
        // Negative positions are ignored. A row without a bound holder of the adapter's ViewHolder
        // type is skipped.
        if (position >= 0) {
            val itemHolder = requireView().findViewById<RecyclerView>(R.id.session_list).findViewHolderForAdapterPosition(position)
            (itemHolder as? AccostSessionAdapter.ViewHolder)?.updateColor(position, fraction)
        }
    }
}
