/*
 * Keeps three sorted snapshots of the session list (normal, interest and stranger), plus a map
 * from session id to pin time that is saved as JSON in an MMKV store named by the constructor id.
 * Pinning or unpinning saves the map, then queues a rebuild on the main dispatch queue. The
 * rebuild reruns the prepare methods for the session's group. Each prepare method filters
 * sessionManager.allSessions, sorts the result under the lock and posts an EventBus event so
 * listeners can read the new list through the getters. The instance registers with EventBus when
 * it is built and rebuilds the normal list when friend or circle lists change, so deinit must be
 * called to unregister it.
 */
package com.velrito.turnover.manager.chat

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.model.SessionModel
import com.tencent.mmkv.MMKV
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatSorter(id: String) {
    /**
     * Opened lazily, on the first read of the pin map.
     */
    private val mmkv: MMKV by lazy { MMKV.mmkvWithID(id) }

    private fun getTopDicCache() : String {
        return mmkv.decodeString("ChatSorter/topDic") ?: ""
    }
    private fun setTopDicCache(value: String) {
        mmkv.encode("ChatSorter/topDic", value)
    }

    /**
     * Loaded once. If fromJson returns null, an empty map is used. After that the map lives in
     * memory and is written back after every pin or unpin.
     */
    private val topDic : HashMap<String, Long> by lazy {
        getTopDicCache().fromJson(object : TypeToken<HashMap<String, Long>>() {}) ?: hashMapOf<String, Long>()
    }

    /**
     * Guards the three list fields, which the prepare methods clear or replace inside it.
     */
    private val locker: Any = Any()
    private var normal = arrayListOf<SessionModel>()
    private var interest = arrayListOf<SessionModel>()
    private var stranger = arrayListOf<SessionModel>()

    companion object {
        const val EVENT_SESSION_NORMAL_SORT_CHANGED = "event_session_normal_sort_changed"
        const val EVENT_SESSION_INTEREST_SORT_CHANGED = "event_session_interest_sort_changed"
    }

    init {
        EventBus.getDefault().register(this)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so the rebuild it starts happens there too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_friend_list_changed",
            "event_circle_list_changed" -> {
                prepareNormalSessions()
            }
            else -> Unit
        }
    }

    // robot sessions last, then pinned ones by pin time, then by latest message, then by name
    private fun sort(sessions: List<SessionModel>) : List<SessionModel> {
        // Larger values sort first at each step. For pins, times 200 and 100 put 200 ahead, and an
        // unpinned session (value 0) falls after both.
        return sessions.sortedWith(object : Comparator<SessionModel> {
            override fun compare(s1: SessionModel, s2: SessionModel): Int {
                if (s1.type == ChatType.ROBOT) {
                    return if (s2.type == ChatType.ROBOT) 0 else 1
                }

                if (s2.type == ChatType.ROBOT) {
                    return -1
                }

                val t1 = topIndex(s1)
                val t2 = topIndex(s2)

                if (t1 != t2) {
                    return when {
                        t2 < t1 -> -1
                        t2 == t1 -> 0
                        else -> 1
                    }
                }

                if (s1.lastMessage != null) {
                    if (s2.lastMessage != null) {
                        return when {
                            // A newer sendTime comes first. A session with a message is placed
                            // ahead of one without.
                            s2.lastMessage!!.sendTime < s1.lastMessage!!.sendTime -> -1
                            s2.lastMessage!!.sendTime == s1.lastMessage!!.sendTime -> 0
                            else -> 1
                        }
                    }
                    return -1
                }

                if (s2.lastMessage != null) {
                    return 1
                }

                // The order is reversed because s2 is compared to s1, so a name "b" sorts before
                // "a".
                return s2.name!!.compareTo(s1.name!!)
            }
        })
    }

    fun topSession(session: SessionModel) {
        // A session that is already pinned keeps its original pin time and position. A new pin
        // stores Date().trueTime as its sort key.
        if (topIndex(session) != 0L) {
            return
        }
        topDic[session.id] = Date().trueTime
        setTopDicCache(topDic.toJson())
        sessionIndexChanged(session)
    }

    fun untopSession(session: SessionModel) {
        // Runs even when the session was not pinned; the map is still saved and the lists are
        // still rebuilt.
        topDic.remove(session.id)
        setTopDicCache(topDic.toJson())
        sessionIndexChanged(session)
    }

    /**
     * Returns 0, meaning unpinned, for a null session or an id that is not in the map.
     */
    fun topIndex(session: SessionModel?) : Long {
        return topDic[session?.id ?: ""] ?: 0
    }

    /**
     * Returns the current list object itself, not a copy.
     */
    fun getNormalSessions() : List<SessionModel> {
        return synchronized(locker) {
            normal
        }
    }

    fun prepareNormalSessions() {
        // Filtering happens outside the lock. "Normal" means every type except INTEREST and
        // ANONYMOUS, so strangers and robots are included.
        val copy = sessionManager.allSessions.filter { isNormal(it) }
        synchronized(locker) {
            normal.clear()
            normal.addAll(sort(copy))
            // keep only the first stranger session
            var hasStranger = false
            // After sorting, only the highest-ranked stranger session is kept, and it stands in
            // for all of them. For example, [A, S1, B, S2] becomes [A, S1, B]. The full stranger
            // list is built by prepareStrangerSessions.
            normal = normal.filter {
                if (it.type == ChatType.STRANGER) {
                    if (hasStranger) {
                        return@filter false
                    } else {
                        hasStranger = true
                    }
                }
                return@filter true
            } as ArrayList<SessionModel>
        }
        // Posted after the lock is released.
        EventBus.getDefault().post(Event(EVENT_SESSION_NORMAL_SORT_CHANGED))
    }

    private fun isNormal(session: SessionModel) : Boolean {
        return (session.type != ChatType.INTEREST && session.type != ChatType.ANONYMOUS)
    }

    val interestSessions : List<SessionModel> get() {
        return synchronized(locker) {
            interest
        }
    }

    fun prepareInterestSessions() {
        val copy = sessionManager.allSessions.filter { it.type == ChatType.INTEREST }
        synchronized(locker) {
            interest.clear()
            interest = ArrayList(sort(copy))
        }
        EventBus.getDefault().post(Event(EVENT_SESSION_INTEREST_SORT_CHANGED))
    }

    val strangerSessions : List<SessionModel> get() {
        return synchronized(locker) {
            stranger
        }
    }

    fun prepareStrangerSessions() {
        val copy = sessionManager.allSessions.filter { it.type == ChatType.STRANGER }
        synchronized(locker) {
            stranger.clear()
            stranger = ArrayList(sort(copy))
        }
        // Posts the normal-list event, so listeners of the normal list are also told when the
        // stranger list changes.
        EventBus.getDefault().post(Event(EVENT_SESSION_NORMAL_SORT_CHANGED))
    }

    fun sessionIndexChanged(session: SessionModel) {
        // The rebuild is deferred to the main queue, so it runs after the caller returns.
        DispatchQueue.main.post(Runnable {
            sessionIndexChangedInternal(session)
        })
    }

    private fun sessionIndexChangedInternal(session: SessionModel) {
        // Any session that is not normal (INTEREST or ANONYMOUS) goes to prepareInterestSessions,
        // which keeps only INTEREST.
        if (isNormal(session)) {
            prepareNormalSessions()
            prepareStrangerSessions()
        } else {
            prepareInterestSessions()
        }
    }

}
