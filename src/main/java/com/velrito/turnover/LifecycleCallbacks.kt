/*
 * Decides whether the app is in the foreground by counting started activities, and posts an
 * EventBus event on each foreground or background change. An incoming RTC call or conference
 * invite opens its screen at once while in the foreground. In the background it only sets a
 * pending flag, which the next onForeground consumes. The changingConfiguration flag bridges the
 * stop and start pair of a configuration change, so a rotation never drops the count to zero.
 */
package com.velrito.turnover

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.extension.appContext
import com.velrito.turnover.common.util.L
import com.velrito.turnover.manager.account.conferenceManager
import com.velrito.turnover.ui.chat.RTCChatActivity
import com.velrito.turnover.ui.conference.ConferenceActivity
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    companion object {
        private const val TAG = "LifecycleCallbacks"
    }

    /**
     * Set on resume and cleared on pause, so it is null between two activities; showLogoutDialog
     * retries in that gap.
     */
    var frontActivity: Activity? = null
    /**
     * Guards onForeground and onBackground so that repeated calls post no duplicate events.
     */
    var foreground = false

    private var rtcIncoming = false
    private var conferenceIncoming = false
    /**
     * Example: the count is 1 and the screen rotates. Stop sets this flag and skips the decrement,
     * and the recreated activity's start clears it without incrementing, so the count stays 1 and
     * no background event fires.
     */
    private var changingConfiguration = false

    // The app is in the foreground while at least one activity is started
    private var activityCount: Int by Delegates.observable(0) { _, oldVal, newVal ->
        if (oldVal != newVal) {
            // Any change to a positive count calls onForeground, for instance 1 to 2 when a second
            // activity starts; the foreground guard makes that call return at once.
            if (newVal > 0) {
                onForeground()
            } else {
                onBackground()
            }
        }
    }

    internal fun onForeground() {
        if (foreground) {
            return
        }
        L.e(TAG, "To Foreground")
        foreground = true
        EventBus.getDefault().post(Event("event_application_active"))
        // A call or invite that arrived in the background is shown now.
        if (rtcIncoming) rtcIncoming()
        // If both a call and an invite are pending, both screens are launched, the conference
        // last.
        if (conferenceIncoming) conferenceIncoming()
    }

    internal fun onBackground() {
        if (!foreground) {
            return
        }
        L.e(TAG, "To Background")
        foreground = false
        EventBus.getDefault().post(Event("event_application_passive"))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (changingConfiguration) changingConfiguration = false else activityCount++
    }

    override fun onActivityResumed(activity: Activity) {
        frontActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        frontActivity = null
    }

    override fun onActivityStopped(activity: Activity) {
        // The flag is set only when this stop is part of a configuration change; otherwise the
        // activity really left and the count drops.
        changingConfiguration = activity.isChangingConfigurations
        if (!changingConfiguration) activityCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Example: a call arrives with no started activity, so only the flag is set; when an activity
     * later starts and the count goes 0 to 1, onForeground opens RTCChatActivity.
     */
    fun rtcStarted() {
        if (foreground) {
            rtcIncoming()
        } else {
            rtcIncoming = true
        }
    }

    fun rtcFinished() {
        this.rtcIncoming = false
    }

    private fun rtcIncoming() {
        val intent = Intent(appContext, RTCChatActivity::class.java)
        // The application context is not an activity, so NEW_TASK is needed to start an activity
        // from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
        rtcIncoming = false
    }

    fun conferenceStarted() {
        if (foreground) {
            conferenceIncoming()
        } else {
            conferenceIncoming = true
        }
    }

    fun conferenceFinished() {
        conferenceIncoming = false
    }

    private fun conferenceIncoming() {
        // If there is no incoming conference, nothing is launched, but the pending flag is still
        // cleared.
        conferenceManager.incoming
            ?.let { ConferenceActivity.launch(appContext, true, it.conference) }
        conferenceIncoming = false
    }
}
