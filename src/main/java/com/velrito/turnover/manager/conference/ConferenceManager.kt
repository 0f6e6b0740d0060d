/*
 * Tracks the video conferences of one account id. It keeps three maps under one lock: invited or
 * joined conferences and hosted conferences, both persisted to MMKV, plus an in-memory record of
 * ended ones. Socket packages arrive through EventBus and go to invite, end or update handlers,
 * which change the maps and then, on the main thread, show an invite or act on the running engine.
 * Starting or joining builds a ConferenceEngine in currentEngine, whose completed callback clears
 * it, ends the conference if terminated and hides the floating view. Construction registers with
 * EventBus, so deinit must be called to unregister.
 */
package com.velrito.turnover.manager.conference

import com.google.gson.reflect.TypeToken
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.trueTime
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toTime
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.rtcManager
import com.velrito.turnover.manager.account.socketProvider
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.network.hasSocket
import com.velrito.turnover.network.websocket.sendConference
import com.velrito.turnover.ui.conference.ConferenceActivity
import com.velrito.turnover.ui.conference.ConferenceFloatingView
import com.tencent.mmkv.MMKV
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConferenceManager(private val id: String) {

    /**
     * The storage name is the account id, so each account's caches are kept apart.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(id) }

    private val miniView by lazy {
        ConferenceFloatingView(appContext).apply {
            // Tapping the floating view reopens ConferenceActivity with true as its second
            // argument.
            setOnClickListener { ConferenceActivity.launch(it.context, true) }
        }
    }

    /**
     * Read from MMKV on first access and keyed by conference id.
     */
    private val conferenceDic by lazy { readCache() }

    /**
     * Keyed by conference id joined with createdTime, so one ended instance blocks its own
     * re-adding while a later instance with the same id but another createdTime can still be
     * added. It is never persisted and starts empty on each run.
     */
    private val conferenceEndDic = hashMapOf<String, ConferenceModel>()

    private val conferenceHostDic by lazy { readHostCache() }

    /**
     * Guards all three maps and their cache writes.
     */
    private val locker = Any()

    private val workQueue = DispatchQueue("ConferenceManager/workQueue")

    var incoming: ConferenceIncomingModel? = null

    var currentEngine: ConferenceEngine? = null
        private set

    val inConference get() = currentEngine != null

    /**
     * Set only after a successful attach of the floating view, and read when the app becomes
     * active again to restore it.
     */
    private var minimality = false

    init {
        EventBus.getDefault().register(this)
        // Two seconds after construction, every hosted conference still in the host cache is ended
        // on the work queue.
        workQueue.postRunnable({ removeAllHostConferences() }, 2000)
    }

    fun deinit() {
        EventBus.getDefault().unregister(this)
        dismissMiniView()
    }

    fun circleIsInConference(id: String): Boolean {
        // Only the conference held by the running engine counts; one that is known only in the
        // maps gives false.
        return currentEngine?.conference?.id == id
    }

    fun showMiniView(completion: (Boolean) -> Unit) {
        // With no running engine nothing happens and completion is never called.
        currentEngine?.enterTime?.let { enterTime ->
            miniView.attach(enterTime) {
                if (it) minimality = true
                completion(it)
            }
        }
    }

    fun dismissMiniView() {
        miniView.detach()
        minimality = false
    }

    /**
     * POSTING runs on the posting thread, so the handlers below move UI state changes onto the
     * main queue.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        when (event.action) {
            "WSPackageIntent/CONFERENCE" -> conferenceIncoming(event)
            "event_application_passive" -> {
                // Going to the background detaches the view but leaves minimality set, so the
                // active branch can re-show it.
                miniView.detach()
                currentEngine?.engine?.stopPreview()
                currentEngine?.setCamera(false)
            }
            "event_application_active" -> {
                if (minimality) showMiniView {}
                currentEngine?.engine?.startPreview()
                currentEngine?.setCamera(true)
            }
        }
    }

    private fun conferenceIncoming(event: Event) {
        (event.obj1 as? List<ConferencePackage>)?.forEach { cp ->
            when (cp.type) {
                0 -> handleConferenceInvite(cp.conference)
                1 -> handleConferenceEnd(cp.conference)
                2 -> handleConferenceUpdate(cp.conference)
            }
        }
    }

    private fun handleConferenceInvite(conference: ConferenceModel, anyTime: Boolean = false) {
        // Duplicates and already ended instances are dropped, so a repeated invite package shows
        // nothing.
        if (addConference(conference).not()) return
        DispatchQueue.main.post {
            // An invite is fresh for 60000 ms after createdTime: created at T and checked at T+59s
            // it is valid, at T+61s it is not, unless anyTime is set.
            val isValid = conference.createdTime.plus(1000 * 60) > Date().trueTime
            if (!inConference && incoming == null && !rtcManager.onCall && (anyTime || isValid)) {
                incoming = ConferenceIncomingModel(conference)
                EventBus.getDefault().post(Event(EVENT_CONFERENCE_INVITE))
            } else {
                // When the invite is not shown, ConferenceEngine.conferenceInfoEnter is called
                // instead.
                ConferenceEngine.conferenceInfoEnter(conference.id)
            }
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
        }
    }

    private fun handleConferenceUpdate(conference: ConferenceModel) {
        DispatchQueue.main.post {
            // There are three cases: the running conference updates the engine and the cache, an
            // unknown id is treated as an invite with anyTime so an old createdTime still prompts,
            // and a known id only updates the cache.
            if (currentEngine?.conference?.id == conference.id) {
                currentEngine!!.updateConference(conference)
                updateConference(conference)
            } else if (getConference(conference.id) == null) {
                handleConferenceInvite(conference, true)
            } else {
                updateConference(conference)
            }
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
        }
    }

    private fun handleConferenceEnd(conference: ConferenceModel) {
        // The removal runs on the calling thread before the main-thread work.
        removeConferences(listOf(conference))
        DispatchQueue.main.post {
            // While an engine runs, only a matching conference is left, and a pending incoming
            // invite is not cleared.
            if (currentEngine != null) {
                if (currentEngine!!.conference.id == conference.id) {
                    currentEngine!!.leaveConference(ConferenceEngine.CompletedReason.TERMINATED)
                }
            } else if (conference.id == incoming?.conference?.id) {
                incoming = null
                EventBus.getDefault().post(Event(EVENT_CONFERENCE_END))
            }
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_ENDED, conference))
        }
    }

    fun appointmentStartConference(conference: ConferenceModel) {
        // Hosted conferences go to the host map, all others to the joined map.
        if (conference.host == id) addHostConference(conference) else addConference(conference)
        ConferenceEngine.conferenceInfoStart(conference.id)
        EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
    }

    fun startConference(members: List<String>, circle: CircleModel?, completion: (Boolean, String) -> Unit) {
        // Without a socket the call fails at once, on the calling thread.
        if (hasSocket.not()) return completion(false, "当前网络不可用，无法通话")
        if (circle != null) {
            startConferenceInternal(circle, members, completion)
        } else {
            // With no circle, a new one titled with today's date is created, and its members
            // become the member list.
            val title = "${Date().trueTime.toTime("M月d日")} 群视频纪要"
            circleManager.createCircle(title, members) { success, c, msg ->
                if (c == null) return@createCircle completion(false, msg ?: "")
                startConferenceInternal(c, null, completion)
            }
        }
    }

    private fun startConferenceInternal(circle: CircleModel, member: List<String>?, completion: (Boolean, String) -> Unit) {
        // Refuses when the circle id is already in either map.
        if (getConference(circle.id) != null) return DispatchQueue.main.post {
            completion(false, "这个群视频还没有结束")
        }
        // Without explicit members, the list is all circle members plus the creator, minus this
        // account, with duplicates dropped: members [a, b, me] with creator a give [a, b].
        val mList = if (member != null) ArrayList(member) else {
            val array = arrayListOf<String>()
            array.addAll(circle.members)
            array.add(circle.creator)
            array
        }
        mList.removeAll { it == this.id }
        val conference = ConferenceModel(circle.id, id, mList.distinct())
        joinConference(conference, true, completion = completion)
    }

    fun joinConference(conference: ConferenceModel, post: Boolean = false,
                       comeback: Boolean = false, completion: (Boolean, String) -> Unit) {
        // The same-conference check comes before the general busy check, so each case gets its own
        // message.
        if (circleIsInConference(conference.id))
            return DispatchQueue.main.post { completion(false, "群视频正在进行中") }
        if (inConference) return DispatchQueue.main.post {
            completion(false, "正在进行群视频，请先结束")
        }
        incoming = null
        // A cached copy is preferred over the passed model.
        val c = getConference(conference.id)
        joinConferenceInternal(c ?: conference, post) { success, msg ->
            if (success && comeback.not()) {
                ConferenceEngine.conferenceInfoStart(conference.id)
            }
            completion(success, msg)
        }
    }

    private fun joinConferenceInternal(conference: ConferenceModel, post: Boolean,
                                       completion: (Boolean, String) -> Unit) {
        // Assigned before the join result, so inConference is already true while joining; a
        // failure resets it.
        currentEngine = ConferenceEngine(conference, id)
        val isHost = conference.host == id
        // The host entry is stored before the outcome, and on failure it is removed only when post
        // is set.
        if (isHost) addHostConference(conference)
        currentEngine!!.let {
            it.joinConference { success, msg ->
                completion(success, msg ?: "")
                if (success) {
                    // type 0: invite the members
                    if (isHost && post)
                        socketProvider.sendConference(conference, 0) { _, _ -> }
                    currentEngine?.conference?.let {
                        EventBus.getDefault().post(Event(EVENT_CONFERENCE_STARTED, it))
                    }
                } else {
                    if (isHost && post) removeHostConference(conference)
                    currentEngine?.deinit()
                    currentEngine = null
                }
            }
            it.completed = { engine, reason ->
                if (reason == ConferenceEngine.CompletedReason.TERMINATED) {
                    val c = engine.conference
                    if (c.host == id) {
                        removeHostConference(c)
                    }
                    removeConferences(listOf(c))
                    EventBus.getDefault().post(Event(EVENT_CONFERENCE_ENDED, c))
                    // type 1: conference terminated
                    socketProvider.sendConference(c, 1) { _, _ -> }
                }
                if (currentEngine == engine) {
                    currentEngine?.deinit()
                    currentEngine = null
                }
                dismissMiniView()
                EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, engine.conference.id))
            }
        }
        // Posted at once, before the join result is known.
        EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
    }

    fun refuseConference(conference: ConferenceModel) {
        incoming = null
        ConferenceEngine.conferenceInfoRefuse(conference.id)
        EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
    }

    fun getConference(id: String): ConferenceModel? {
        synchronized(locker) {
            // The joined map is checked before the host map.
            return conferenceDic[id] ?: conferenceHostDic[id]
        }
    }

    private fun addConference(conference: ConferenceModel): Boolean {
        synchronized(locker) {
            val ended = conferenceEndDic[conference.id + conference.createdTime]
            val exist = conferenceDic[conference.id]
            // Returning false means nothing was stored.
            if (ended != null || exist != null) return false
            conferenceDic[conference.id] = conference
            writeCache()
        }
        return true
    }

    private fun updateConference(conference: ConferenceModel) {
        synchronized(locker) {
            // Only an existing entry is replaced, but the cache is rewritten either way.
            if (conferenceDic[conference.id] != null) {
                conferenceDic[conference.id] = conference
            }
            writeCache()
        }
    }

    private fun removeConferences(conferences: List<ConferenceModel>) {
        synchronized(locker) {
            conferences.forEach { conference ->
                conferenceDic.remove(conference.id)
                // Marking the instance as ended lets a later addConference reject it.
                conferenceEndDic[conference.id + conference.createdTime] = conference
            }
            writeCache()
        }
    }

    fun addMembers(members: List<String>, conference: ConferenceModel, completion: (Boolean, String?) -> Unit) {
        // With no circle for the conference id, the call fails with an error message.
        val circle = circleManager.getCircle(conference.id) ?: return DispatchQueue.main.post {
            completion(false, "群组不存在")
        }
        circleManager.addMembers(members, circle, true) { success, msg ->
            if (success) {
                val finish = conference.addMembers(members)
                // Only when conference.addMembers returns true are the members told, the engine
                // updated and the conference put in the host map.
                if (finish) {
                    // type 2: members updated
                    socketProvider.sendConference(conference, 2) { _, _ -> }
                    currentEngine?.updateConference(conference)
                    addHostConference(conference)
                }
            }
            completion(success, msg)
        }
    }

    private fun readCache(): HashMap<String, ConferenceModel> {
        val json = mmkv.decodeString("ConferenceManager/conferences", "")
        // A missing key decodes to the empty default, and a null parse result gives an empty map.
        return json.fromJson(object : TypeToken<HashMap<String, ConferenceModel>>() {}) ?: hashMapOf()
    }

    private fun writeCache() {
        mmkv.encode("ConferenceManager/conferences", conferenceDic.toJson())
    }

    private fun addHostConference(conference: ConferenceModel) {
        synchronized(locker) {
            conferenceHostDic[conference.id] = conference
            writeHostCache()
        }
    }

    private fun removeHostConference(conference: ConferenceModel) {
        synchronized(locker) {
            conferenceHostDic.remove(conference.id)
            writeHostCache()
        }
    }

    private fun removeAllHostConferences() {
        // Iterates over a copy taken under the lock; only the copied entries are removed.
        val hosts = synchronized(locker) { conferenceHostDic.values.toList() }
        // Each hosted conference gets an end package, its record file sent, and changed and ended
        // events.
        hosts.forEach { conference ->
            socketProvider.sendConference(conference, 1) { _, _ -> }
            ConferenceEngine.sendRecordFile(conference)
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_CHANGED, conference.id))
            EventBus.getDefault().post(Event(EVENT_CONFERENCE_ENDED, conference))
        }
        synchronized(locker) {
            // Only the copied ids are removed, so conferences added between the two locks stay.
            hosts.forEach { conferenceHostDic.remove(it.id) }
            writeHostCache()
        }
    }

    private fun readHostCache(): HashMap<String, ConferenceModel> {
        val json = mmkv.decodeString("ConferenceManager/hostConferences", "")
        return json.fromJson(object : TypeToken<HashMap<String, ConferenceModel>>() {}) ?: hashMapOf()
    }

    private fun writeHostCache() {
        mmkv.encode("ConferenceManager/hostConferences", conferenceHostDic.toJson())
    }

    /**
     * Action strings for the EventBus events this class posts.
     */
    companion object {
        const val EVENT_CONFERENCE_INVITE = "event_conference_invite"
        const val EVENT_CONFERENCE_CHANGED = "event_conference_changed"
        const val EVENT_CONFERENCE_END = "event_conference_end"
        const val EVENT_CONFERENCE_ENDED = "event_conference_ended"
        const val EVENT_CONFERENCE_STARTED = "event_conference_started"
    }

}
