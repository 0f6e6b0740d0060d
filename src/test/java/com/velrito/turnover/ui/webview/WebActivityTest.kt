/*
 * Checks that launching WebActivity with a URL loads that URL in its web view, and that the close
 * icon finishes the screen.
 */
package com.velrito.turnover.ui.webview

import com.velrito.turnover.TestServer
import kotlinx.android.synthetic.main.activity_web.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun opensThePageAndClosesOnBack() {
        val url = "http://127.0.0.1:${TestServer.server.port}/filesystem/none"
        WebActivity.launch(RuntimeEnvironment.getApplication(), url)
        // launch only queues the intent under Robolectric, so the test starts the activity from
        // it.
        val activity = TestServer.start<WebActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(url, shadowOf(activity.webview).lastLoadedUrl)
        activity.iv_close.performClick()
        assertEquals(true, activity.isFinishing)
    }
}
