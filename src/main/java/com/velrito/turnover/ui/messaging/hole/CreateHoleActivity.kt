/*
 * Serves two modes chosen by a type extra: creating a new interest by name, or renaming an
 * existing one given by an id extra. onCreate reads type and id, initView fills the screen for the
 * mode, and initListener wires the title bar, avatar, name field and button. The button is enabled
 * only while the field has text; a click dispatches by type to clickForCreateHole, which asks
 * ApiHelper.checkInterest whether the name exists before calling interestManager.createInterest,
 * or to clickForModifyHole, which calls interestManager.updateInterest. Both keep a loading
 * indicator up until their callback answers.
 */
package com.velrito.turnover.ui.messaging.hole

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.loadImageForAvatar
import com.velrito.turnover.common.extension.padding
import com.velrito.turnover.common.extension.repeatClickLock
import com.velrito.turnover.common.extension.statusBarHeight
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.interestManager
import com.velrito.turnover.model.interest.InterestModel
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.checkInterest
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.AvatarView
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

class CreateHoleActivity : BaseActivity() {

    /**
     * Expected to be TAG_CREATE_HOLE or TAG_MODIFY_HOLE_NAME; any other value leaves initView and
     * the button click doing nothing.
     */
    var type = ""

    /**
     * Id of the interest being renamed; clickForModifyHole asserts it is non-null.
     */
    var id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_hole)

        // The intent extra wins; the saved bundle is consulted only when the extra is absent, and
        // a value missing from both becomes an empty string.
        type = intent.getStringExtra(TAG_TYPE) ?: savedInstanceState?.getString(TAG_TYPE) ?: ""

        if (type.isEmpty()) {
            finish()
        }

        id = intent.getStringExtra(TAG_ID) ?: savedInstanceState?.getString(TAG_ID)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fullscreen(false)
            findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        }

        initView()
        initListener()
    }

    private fun initView() {
        when (type) {
            TAG_CREATE_HOLE -> {
                findViewById<AvatarView>(R.id.avatar).loadImageForAvatar("http://files.example/filesystem/5f3f6a2c759aca3019cc9c48")
            }
            TAG_MODIFY_HOLE_NAME -> {
                findViewById<TitleBar>(R.id.title_bar).setTitleText("修改树洞名称")
                findViewById<TurnoverButton>(R.id.btn_create).setText("确定")

                // A null id returns from initView here; if the manager has no interest for the id,
                // the field and avatar keep their defaults.
                interestManager.getInterest(id ?: return)?.let { interest ->
                    findViewById<EditText>(R.id.et_hole)?.run {
                        setText(interest.name)
                    }

                    findViewById<AvatarView>(R.id.avatar).loadImageForAvatar(interest.avatar)
                }
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        // Only create mode reacts to an avatar tap; in rename mode the click is ignored.
        findViewById<AvatarView>(R.id.avatar).setOnClickListener {
            if (type == TAG_CREATE_HOLE) {
                toast("创建成功后可修改树洞头像")
            }
        }

        findViewById<EditText>(R.id.et_hole).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as empty, so the button stays disabled.
                findViewById<TurnoverButton>(R.id.btn_create).isEnabled = s?.isNotEmpty() ?: false
            }
        })

        findViewById<TurnoverButton>(R.id.btn_create).setOnClickListener {
            it.repeatClickLock()
            when (type) {
                TAG_CREATE_HOLE -> {
                    clickForCreateHole()
                }
                TAG_MODIFY_HOLE_NAME -> {
                    clickForModifyHole()
                }
            }
        }
    }

    private fun clickForModifyHole() {
        val name = findViewById<EditText>(R.id.et_hole).text.toString()
        // Also guards against an empty name if the click arrives while the field is empty.
        if (name.isEmpty()) {
            toast("名称为空")
            return
        }
        showLoading()
        // The second argument is passed as null; on failure with a null error nothing is shown and
        // the screen stays open.
        interestManager.updateInterest(name, null, id!!) { success: Boolean, error: String? ->
            dismissLoading()
            if (success) {
                toast("修改成功")
                finish()
            } else {
                error?.let {
                    toast(it)
                }
            }
        }
    }

    private fun clickForCreateHole() {
        // 点击创建树洞
        val name = findViewById<EditText>(R.id.et_hole).text.toString()
        if (name.isEmpty()) {
            toast("名称为空")
            return
        }

        showLoading()
        // Creation runs only when the check succeeded and result is false. For example, success
        // true with result true, or success false, both go to the else branch and show the error,
        // or the default message when error is null.
        ApiHelper.INSTANCE.checkInterest(name) { success: Boolean, result: Boolean?, error: String? ->
            if (success && result == false) {
                // 可以创建，创建就行了
                interestManager.createInterest(name, null, "http://files.example/filesystem/5f3f6a2c759aca3019cc9c48") { success: Boolean, interest: InterestModel?, error: String? ->
                    dismissLoading()
                    // On success the caller gets RESULT_OK and the screen closes; otherwise it
                    // stays open with the error or a default message.
                    if (success && interest != null) {
                        // 创建成功
                        setResult(Activity.RESULT_OK)
                        finish()
                        toast("创建成功")
                    } else {
                        toast(error ?: "创建失败")
                    }
                }
            } else {
                // 未返回结果或者不可以创建
                DispatchQueue.main.post {
                    // In this branch the loading dismissal and message are posted to
                    // DispatchQueue.main.
                    dismissLoading()
                    toast(error ?: "这个树洞已经有人居住了，另外找一个吧")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closes this screen when a result for the request code held in code (10) comes back OK.
        if (requestCode == code && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    var code = 10

    companion object {

        /**
         * Public values for launch's type argument; TAG_TYPE and TAG_ID below are the private
         * extra keys read in onCreate.
         */
        const val TAG_CREATE_HOLE = "tag_create_hole"

        const val TAG_MODIFY_HOLE_NAME = "tag_modify_hole_name"

        private const val TAG_TYPE = "tag_type"

        private const val TAG_ID = "tag_id"

        fun launch(context: Context, type: String, holeId: String? = null) {
            val intent = Intent(context, CreateHoleActivity::class.java)
            intent.putExtra(TAG_TYPE, type)
            // The id extra is added only when given; create mode needs none, while rename mode
            // reads it in initView and clickForModifyHole.
            if (holeId != null) {
                intent.putExtra(TAG_ID, holeId)
            }
            context.startActivity(intent)
        }
    }
}
