/*
 * Application entry point that does its setup only in the app's main process. It registers the
 * lifecycle tracker, subscribes itself to EventBus, and starts network watching, certificate
 * loading, push, MMKV storage, crash handling and analytics. EventBus actions for calls and
 * conference invites are forwarded to LifecycleCallbacks, and a logout action restarts the app at
 * LoginActivity in a new, cleared task. showLogoutDialog waits until an AppCompatActivity is
 * resumed before showing its dialog.
 */
package com.velrito.turnover

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.velrito.push.PushAgent
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.common.Event
import com.velrito.turnover.common.util.CrashHandler
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.device.AuthResult
import com.velrito.turnover.manager.push.PushCenter
import com.velrito.turnover.network.NetworkWatcher
import com.velrito.turnover.network.SecurityPolicy
import com.velrito.turnover.ui.dialog.CustomDialog
import com.velrito.turnover.ui.login.LoginActivity
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TurnoverApplication : Application() {

    companion object {
        /**
         * Assigned only in the main process, so reading it elsewhere throws, as with any lateinit
         * property that was never set.
         */
        lateinit var appContext: TurnoverApplication
            private set
    }

    val lifecycle = LifecycleCallbacks()

    override fun onCreate() {
        // 只在主进程初始化
        if (packageName != getProcessName(android.os.Process.myPid())) {
            return
        }

        super.onCreate()
        appContext = this

        registerActivityLifecycleCallbacks(lifecycle)
        // Registration needs this class's @Subscribe method, onEventBus, which receives the events
        // on the main thread.
        EventBus.getDefault().register(this)

        initialize()
    }

    private fun initialize() {
        NetworkWatcher.INSTANCE // watches from the start, so it sees the socket open
        SecurityPolicy.INSTANCE.loadCert()
        // The callback prepares push only when a current account with a phone number exists.
        PushAgent.INSTANCE.init(this) {
            accountManager.currentAccount?.phone?.let { phone ->
                PushCenter.INSTANCE.preparePush(phone)
            }
        }
        MMKV.initialize(this)
        CrashHandler()
        umengAgent.initialize(this, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Actions not listed here are ignored.
        when (event.action) {
            "event_rtc_started" -> lifecycle.rtcStarted()
            "event_rtc_finished" -> lifecycle.rtcFinished()
            "event_conference_invite" -> lifecycle.conferenceStarted()
            "event_conference_end" -> lifecycle.conferenceFinished()
            "event_current_account_logout" -> {
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes the existing activities, so Back
                // cannot return to the signed-out screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
    }

    fun showLogoutDialog(result: Int) {
        // A resumed activity that is not an AppCompatActivity counts as none and leads to a retry.
        val frontActivity = lifecycle.frontActivity as? AppCompatActivity
        if (frontActivity == null) {
            // Polls every 1500 ms with no limit until a suitable activity is resumed; each retry
            // reads frontActivity again.
            DispatchQueue.main.postDelayed({
                showLogoutDialog(result)
            }, 1500)
            return
        }
        CustomDialog(frontActivity, false)
            .setTitle("提示")
            .setMessage(AuthResult.getError(result) ?: "请重新登录")
            .setConfirmListener("确定")
            .show()
    }

    private fun getProcessName(pid: Int): String? {
        // Scans the running app processes for the given pid and returns null if the service, the
        // list or a match is missing.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.runningAppProcesses?.forEach {
            if (it.pid == pid) return it.processName
        }
        return null
    }
}
