/*
 * Checks that a call-start event posted on the default EventBus while no activity is in front
 * starts nothing, and that the next activity to come to the front then starts the call screen.
 */
package com.velrito.turnover

import android.app.Activity
import com.velrito.turnover.common.Event
import com.velrito.turnover.ui.chat.RTCChatActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleCallbacksTest {
    @Test
    fun callThatRangInTheBackgroundIsShownWhenTheAppComesToFront() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        EventBus.getDefault().post(Event("event_rtc_started"))
        assertEquals(null, app.nextStartedActivity)
        // Any plain Activity that reaches resumed counts as the app coming to the front, and only
        // then is the pending call screen expected.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(RTCChatActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }
}
