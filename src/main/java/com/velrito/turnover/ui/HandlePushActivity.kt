/*
 * Turns a tapped push notification into navigation and then closes itself. Xiaomi pushes carry
 * their fields as query parameters on the intent's data URI, while other platforms send them as
 * string extras. Both sources fill the same PushModel, with the same defaults for missing values.
 * handlePush then checks login and class registration before opening either the pushed session's
 * chat or MainActivity.
 */
package com.velrito.turnover.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.velrito.push.PushAgent
import com.velrito.push.PushPlatform
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.push.PushModel
import com.velrito.turnover.model.SessionModel
import com.velrito.turnover.ui.chat.AnonymousChatActivity
import com.velrito.turnover.ui.chat.ChatActivity
import com.velrito.turnover.ui.interest.InterestChatActivity
import com.velrito.turnover.ui.login.LoginActivity
import com.velrito.turnover.ui.login.RegisterClassActivity

class HandlePushActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The platform the push agent reports decides where fields are read from. Defaults match
        // in both branches, e.g. a missing sound becomes "silent" and a missing action "0".
        val pushModel = when(PushAgent.INSTANCE.platform){
            PushPlatform.XIAOMI->{
                PushModel(
                    pushId = intent.data?.getQueryParameter("pushId") ?: "",
                    pushType = intent.data?.getQueryParameter("pushType") ?: "1",
                    sessionId = intent.data?.getQueryParameter("sessionId"),
                    sessionType = intent.data?.getQueryParameter("sessionType"),
                    sound = intent.data?.getQueryParameter("sound") ?: "silent",
                    action = intent.data?.getQueryParameter("action") ?: "0"
                )
            }
            else->{
                PushModel(
                    pushId = intent.getStringExtra("pushId") ?: "",
                    pushType = intent.getStringExtra("pushType") ?: "1",
                    sessionId = intent.getStringExtra("sessionId"),
                    sessionType = intent.getStringExtra("sessionType"),
                    sound = intent.getStringExtra("sound") ?: "silent",
                    action = intent.getStringExtra("action") ?: "0"
                )
            }
        }
        handlePush(pushModel)
        // finish() follows the launch request at once and no layout is ever set, so this screen
        // never lingers in the back stack.
        finish()
    }

    private fun handlePush(model: PushModel) {
        // Guards run in order: no account goes to login, and no class goes to class registration.
        // In both cases the push content is dropped.
        if (!accountManager.hasAccount) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }

        if (!accountManager.hasClass) {
            startActivity(Intent(this, RegisterClassActivity::class.java))
            return
        }

        // Only action 1 opens a specific chat, and then sessionId and sessionType must be present
        // or the !! throws. Any other action opens MainActivity.
        if (model.action == 1) {
            val selfPhone = accountManager.currentAccount!!.phone

            // The chat target is derived from the session id, the user's own phone and the session
            // type.
            val target = SessionModel.getTarget(
                model.sessionId!!,
                selfPhone,
                model.sessionType!!
            )

            //类型4进入匿名会话，类型2进入兴趣会话，其余进入普通会话
            if (model.sessionType == 4) {
                AnonymousChatActivity.launch(this, target)
            }
            else if(model.sessionType == 2){
                InterestChatActivity.launch(this, target)
            }
            else {
                ChatActivity.launch(this, target, model.sessionType!!)
            }

        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }
}
