package com.velrito.turnover

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.velrito.turnover.common.DEFAULT_USER_AVATARS
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.model.account.AccountInfo
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.sendLoginCode
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLog
import server.TurnoverServer
import java.time.Duration

/**
 * The stand-in server, started in this JVM before the app is created (unless -Dturnover.server names
 * one), and the waits that let the app's threads and the main looper run.
 */
class TestServer : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowLog.stream = System.out
        if (System.getProperty("turnover.server") == null) {
            System.setProperty("turnover.server", "127.0.0.1:${server.start(0)}")
        }
    }

    companion object {
        val server = TurnoverServer()
        private var phones = 0

        /** A phone number that no other test of this run uses. */
        fun newPhone() = "139%08d".format((ProcessHandle.current().pid() % 1000) * 10000 + ++phones)

        /** Runs the main looper (advancing the clock) until [done] holds, or fails after [seconds]. */
        fun waitFor(seconds: Int = 15, done: () -> Boolean) {
            val end = System.nanoTime() + seconds * 1_000_000_000L
            while (!done()) {
                assertTrue("timed out", System.nanoTime() < end)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }

        /** Logs a new user in through the app's own login and registration calls. */
        fun signIn(phone: String = newPhone(), name: String = "用户$phone"): String {
            var sent = false
            ApiHelper.INSTANCE.sendLoginCode(phone) { _, _ -> sent = true }
            waitFor { sent }
            var result: Int? = null
            accountManager.login(phone, server.smsCode(phone)) { r, _, _ -> result = r }
            waitFor { result != null }
            if (result == 0) {
                var registered: Boolean? = null
                accountManager.register(phone, AccountInfo().apply { this.name = name; innerName = "里$name"; avatar = DEFAULT_USER_AVATARS[0]; innerAvatar = DEFAULT_USER_AVATARS[1] }) { r, _ -> registered = r }
                waitFor { registered != null }
            }
            waitFor { accountManager.currentAccount?.phone == phone }
            return phone
        }

        /** Starts the Activity that [intent] names, as the system would. */
        fun <T : Activity> start(intent: Intent): T =
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }
}
