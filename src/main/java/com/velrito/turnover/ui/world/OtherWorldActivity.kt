/*
 * Full-screen host that shows AccountFragment for another user, with an optional moment section.
 * The user id and moment flag are kept in the view model's SavedStateHandle so they survive
 * recreation. onCreate copies them into fields and adds the fragment only on a first start.
 */
package com.velrito.turnover.ui.world

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.SavedStateViewModelFactory

import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.viewModels
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.me.AccountFragment

class OtherWorldActivity: BaseActivity() {

    companion object {
        private const val TAG_USER = "TAG_USER"
        private const val TAG_MOMENT = "TAG_MOMENT"
        fun launch(
            context: Context,
            user: String,
            moment: Boolean = true) {
            val intent = Intent(context, OtherWorldActivity::class.java)
            intent.putExtra(TAG_USER, user)
            intent.putExtra(TAG_MOMENT, moment)
            context.startActivity(intent)
        }
    }

    var showMoment: Boolean = true
    var user: String = ""
    val viewModel: OtherWorldViewModel by viewModels {
        SavedStateViewModelFactory(TurnoverApplication.appContext, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_world)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
        }

        // A user id in the intent always overwrites the stored one. The moment flag is taken from
        // the intent only when the state has none yet.
        intent.getStringExtra(TAG_USER)?.run {
            viewModel.state[TAG_USER] = this
        }
        if (viewModel.state.get<Boolean>(TAG_MOMENT) == null) {
            showMoment = intent.getBooleanExtra(TAG_MOMENT, true)
            viewModel.state.set(TAG_MOMENT, showMoment)
        }

        this.showMoment = viewModel.state.get<Boolean>(TAG_MOMENT)!!
        // Throws if no user was ever supplied by either the intent or the saved state.
        this.user = viewModel.state.get<String>(TAG_USER)!!

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
        val accountFragment = AccountFragment.newInstance(user, true, showMoment)
        supportFragmentManager.beginTransaction()
            .add(com.google.android.material.R.id.container, accountFragment)
            .show(accountFragment)
            .commitNow()
        }
    }
}
