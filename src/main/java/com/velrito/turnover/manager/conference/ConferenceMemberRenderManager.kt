/*
 * Keeps a map from member id to ConferenceMemberRender, guarded by one lock, and turns member
 * events into status or flag changes on those renders. setupMembers clears and releases the
 * previous renders, then fills the map with the host and the members. The event methods ignore ids
 * that are not in the map, while render and memberUpdateTrack create and store a render for an
 * unknown id. Setting a status or flag here fires that render's statusChanged callback while the
 * lock is held.
 */
package com.velrito.turnover.manager.conference

class ConferenceMemberRenderManager {

    private val locker = Object()

    private var renderDic = HashMap<String, ConferenceMemberRender>()

    /**
     * Placeholder with an empty id until setupMembers runs; it is never put in the map.
     */
    var host: ConferenceMemberRender = ConferenceMemberRender("")
        private set

    /**
     * If a member id equals the host id, the later put replaces the map entry with a non-host
     * render, while host still points to the first one.
     */
    fun setupMembers(conference: ConferenceModel) {
        clean()
        synchronized(locker) {
            host = ConferenceMemberRender(id = conference.host).also { it.isHost = true }
            renderDic[host.id] = host

            conference.members.forEach {
                val render: ConferenceMemberRender = ConferenceMemberRender(id = it)
                renderDic[it] = render
            }
        }
    }

    fun clean() {
        synchronized(locker) {
            // The host is released separately because the initial placeholder is not in the map.
            host.renderView.release()

            renderDic.values.forEach { it.renderView.release() }
            renderDic.clear()
        }
    }

    fun render(id: String): ConferenceMemberRender {
        return memberUpdateTrack(id)
    }

    fun memberUpdateTrack(id: String): ConferenceMemberRender {
        synchronized(locker) {
            // Get-or-create: an unknown id gets a new WAITING render that is stored for later
            // calls.
            return renderDic[id] ?: let {
                val render = ConferenceMemberRender(id = id)
                renderDic[id] = render
                render
            }
        }
    }

    /**
     * Returns null for an unknown id. A known member becomes NORMAL, which fires statusChanged
     * only if its status changed.
     */
    fun memberOnLine(id: String): ConferenceMemberRender? {
        synchronized(locker) {
            val render = renderDic[id] ?: return null
            render.status = ConferenceMemberRender.Status.NORMAL
            return render
        }
    }

    fun memberOffLine(id: String): ConferenceMemberRender? {
        synchronized(locker) {
            val render = renderDic[id] ?: return null
            render.status = ConferenceMemberRender.Status.LEAVE
            return render
        }
    }

    fun memberResignActive(id: String) {
        synchronized(locker) {
            renderDic[id]?.let { render ->
                render.status = ConferenceMemberRender.Status.INACTIVE
            }
        }
    }

    fun memberBecomeActive(id: String) {
        synchronized(locker) {
            renderDic[id]?.let { render ->
                render.status = ConferenceMemberRender.Status.NORMAL
            }
        }
    }

    fun memberConnected(id: String, isConnected: Boolean) {
        synchronized(locker) {
            renderDic[id]?.let { render ->
                render.isConnected = isConnected
            }
        }
    }

    fun memberSpeaking(id: String, isSpeaking: Boolean) {
        synchronized(locker) {
            renderDic[id]?.let { render ->
                render.isSpeaking = isSpeaking
            }
        }
    }

    fun memberAudioMuted(id: String, isMute: Boolean) {
    }
}
