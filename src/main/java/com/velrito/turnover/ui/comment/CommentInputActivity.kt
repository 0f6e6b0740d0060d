/*
 * Hosts an input bar that is started for a result. A caller launches it with a hint, and text the
 * user sends comes back under TEXT_CONTENT with RESULT_OK. Tapping the root area finishes without
 * setting a result, so the caller gets the default cancelled result. Keyboard visibility seen on
 * the root layout is passed on to the bar.
 */
package com.velrito.turnover.ui.comment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.velrito.turnover.R
import com.velrito.turnover.ui.basic.BaseActivity
import kotlinx.android.synthetic.main.activity_comment_input.*

class CommentInputActivity : BaseActivity() {

    companion object {
        /**
         * Key that carries the hint from launch to onCreate.
         */
        private var EXTRA_HINT = "extra_hint"

        /**
         * Key under which the sent text is returned in the result Intent.
         */
        const val TEXT_CONTENT = "text_content"
        fun launch(context: Activity, hint: String, requestCode: Int = 0) {
            Intent(context, CommentInputActivity::class.java).let {
                it.putExtra(EXTRA_HINT, hint)
                context.startActivityForResult(it, requestCode)
            }
        }

        /**
         * With this overload the result goes to the fragment's onActivityResult, and the opening
         * animation is switched off.
         */
        fun launch(context: Fragment, hint: String, requestCode: Int = 0) {
            Intent(context.requireContext(), CommentInputActivity::class.java).let {
                it.putExtra(EXTRA_HINT, hint)
                context.startActivityForResult(it, requestCode)
                context.requireActivity().overridePendingTransition(0, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_input)

        // Null when the extra was not put, and passed on to the bar as is.
        val hint: String? = intent.getStringExtra(EXTRA_HINT)
        // Tapping outside the input closes the screen
        root.setOnClickListener { finish() }

        // Only visibility is forwarded; the keyboard height is ignored.
        root.listenKeyboardEvent { keyboardShow, keyboardHeight ->
            nav_bar.setKeyboardShown(keyboardShow)
        }

        nav_bar.setCallbacks({ clickSendText(it) })
        nav_bar.setChatType(-1, hint)
    }

    override fun onPause() {
        // Called before super so that no animation plays while the screen is leaving.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    // Sets the result before finish so the caller receives the text, and always returns true.
    private fun clickSendText(content: String): Boolean {
        val intent = Intent()
        intent.putExtra(TEXT_CONTENT, content)
        setResult(Activity.RESULT_OK, intent)
        finish()
        return true
    }


}
