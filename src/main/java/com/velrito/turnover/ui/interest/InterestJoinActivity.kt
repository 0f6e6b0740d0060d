/*
 * Lets a user join an interest that arrives as JSON. launch serialises the model into the intent,
 * and onCreate restores it. The join button runs only after checkAuth passes. Joining first
 * refetches the interest and refuses if the current phone is blocked. It then calls join, and on
 * success opens the chat and closes this screen. The loading indicator spans both steps and is
 * dismissed on every outcome.
 */
package com.velrito.turnover.ui.interest

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.checkAuth
import com.velrito.turnover.common.extension.fromJson
import com.velrito.turnover.common.extension.toJson
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.manager.interest.join
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.model.interest.isBlocked
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TurnoverButton

class InterestJoinActivity : BaseActivity() {

    companion object {
        private const val EXTRA_INTEREST_JSON = "extra_interest_json"

        fun launch(context: Context, interest: InterestModel) {
            val intent = Intent(context, InterestJoinActivity::class.java)
            intent.putExtra(EXTRA_INTEREST_JSON, interest.toJson())
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interest_join)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
        }

        // Stays null when the extra is missing, so a click then shows the not-found toast.
        var interest: InterestModel? = null
        intent.getStringExtra(EXTRA_INTEREST_JSON)?.let {
            interest = it.fromJson(InterestModel::class.java)
        }
        findViewById<TurnoverButton>(R.id.btn_join).setOnClickListener {
            if (checkAuth()) {
                // A local val is needed because a captured var can't be smart-cast to non-null.
                val temp = interest
                if (temp != null) {
                    joinInterest(temp)
                } else {
                    toast("树洞不存在")
                }
            }
        }
    }

    /**
     * 加入树洞
     */
    private fun joinInterest(interest: InterestModel) {
        showLoading()

        interestManager.getInterest(interest.id, false) { data ->
            val phone = accountManager.currentAccount?.phone ?: ""
            // If the fetch returns null, the copy from the intent is checked; with no account, an
            // empty phone is tested.
            if ((data ?: interest).isBlocked(phone)) {
                dismissLoading()
                toast("别试了，不行的")
                return@getInterest
            }

            interestManager.join(interest) { success, message ->
                dismissLoading()

                if (success) {
                    InterestChatActivity.launch(this@InterestJoinActivity, interest.id)
                    // Zero animations make the chat simply replace this screen.
                    overridePendingTransition(0, 0)
                    finish()
                } else {
                    toast(message ?: "加入树洞失败")
                }
            }
        }
    }
}
