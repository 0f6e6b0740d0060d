/*
 * Lets the user rename a group circle: the circle id comes from saved state or the launching
 * intent, the current name is filled in, and confirm sends the new name through
 * circleManager.updateCircle, closing the screen on success. A missing or empty id ends the
 * activity before any view is wired.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.widget.EditText

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

/**
 * 群聊设置编辑群名
 */
class GroupEditNameActivity : BaseActivity() {
    //群聊id
    private var circleId: String? = null

    companion object {
        private const val EXTRA_CIRCLE_ID = "circleId"

        /**
         * With the default null id, onCreate finishes the activity at once.
         */
        fun launch(context: Context, circleId: String? = null) {
            val intent = Intent(context, GroupEditNameActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_edit_name)
        // Saved state is read first, so a recreated activity keeps the id written in
        // onSaveInstanceState even if the intent differs.
        circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_CIRCLE_ID)
        } else {
            intent.getStringExtra(EXTRA_CIRCLE_ID)
        }
        if (circleId.isNullOrEmpty()) {
            finish()
            return
        }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        val circle = circleManager.getCircle(circleId!!)
        // If the circle is not found, circle?.name is null and the field starts empty.
        findViewById<EditText>(R.id.name).setText(circle?.name)

        findViewById<EditText>(R.id.name).setSelection(findViewById<EditText>(R.id.name).length())
        // Added after setText, so filling in the name does not fire it; an empty field disables
        // confirm, e.g. deleting every character turns it off and typing one turns it back on.
        findViewById<EditText>(R.id.name).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                findViewById<TurnoverButton>(R.id.confirm).isEnabled =
                    (s == null || s.isNotEmpty())
            }
        })

        //按钮
        findViewById<TurnoverButton>(R.id.confirm).isEnabled = false
        // The line above starts it disabled, so it only becomes clickable after an edit; circleId
        // is non-null here because onCreate returned earlier otherwise.
        findViewById<TurnoverButton>(R.id.confirm).setOnClickListener {
            showLoading()
            circleManager.updateCircle(
                findViewById<EditText>(R.id.name).text.toString(),
                avatar = null,
                circleId!!
            ) { success, msg ->
                dismissLoading()
                // Loading is dismissed before either branch; on failure the returned message, or a
                // fallback text, is shown and the screen stays open for another attempt.
                if (success) {
                    toast("修改成功")
                    finish()
                } else {
                    toast(msg ?: "修改失败")
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the intent's key so the saved-state branch in onCreate can read it back.
        outState.putString(EXTRA_CIRCLE_ID, circleId)
    }
}
