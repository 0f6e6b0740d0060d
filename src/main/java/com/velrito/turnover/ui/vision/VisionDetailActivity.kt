/*
 * Opens a single vision by id, hosting a VisionFragment in detail mode. The id from the launch
 * intent is stored in the activity's SavedStateHandle, so it survives recreation. When the id is
 * absent or the vision is not found locally, the activity finishes, but the rest of onCreate still
 * runs.
 */
package com.velrito.turnover.ui.vision

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.SavedStateViewModelFactory

import com.velrito.turnover.R
import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.ViewModelLazy
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.manager.account.visionManager
import com.velrito.turnover.ui.basic.BaseActivity

import kotlinx.android.synthetic.main.activity_vision_detail.*

class VisionDetailActivity : BaseActivity() {

    // Activity-scoped and backed by saved state.
    private val viewModel: VisionDetailViewModel by ViewModelLazy(
        VisionDetailViewModel::class,
        { viewModelStore },
        { SavedStateViewModelFactory(TurnoverApplication.appContext, this) }
    )

    var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_detail)
        intent.getStringExtra(TAG_ID)?.also {
            viewModel.state.set(TAG_ID, it)
        }
        // finish() does not return from onCreate, so an empty id still reaches the lookup and the
        // fragment setup.
        id = viewModel.state.get<String>(TAG_ID) ?: "".also { finish() }
        if (visionManager.getLocalVision(id) == null) {
            toast("已被删除")
            finish()
        }
        // "argument_type_detail" is what makes the pages set isDetail.
        val fragment = VisionFragment.newInstance(
            "argument_type_detail", id
        )
        // commitNow attaches the fragment synchronously, before onCreate continues.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .show(fragment)
            .commitNow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            // Pads the title bar's top by the status bar height after the fullscreen(false) call.
            title_bar.padding(top = statusBarHeight)
        }
        title_bar.setLeftClickListener {
            finish()
        }
    }

    companion object {
        private const val TAG_ID = "TAG_ID"
        fun launch(context: Context, id: String) {
            val intent = Intent(context, VisionDetailActivity::class.java)
            intent.putExtra(TAG_ID, id)
            context.startActivity(intent)
        }
    }
}
