/*
 * Lets a registering user pick education, area, school, college and grade through
 * RegisterSelectDataActivity pickers, then search for a class by name and either join it or create
 * a new one. Each picker returns through onActivityResult. That handler writes the value into its
 * view, clears dependent fields when an upstream choice changes, and calls check to enable or
 * disable the create and next buttons. Watchers on college, grade and the class field call
 * searchClass, whose results fill ClassAdapter. Most form state lives in view tags rather than
 * fields: the chosen SchoolModel is tv_school's tag, and a picked ClassModel is et_class's tag,
 * which check and btn_next read.
 */
package com.velrito.turnover.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.turnover.R
import com.velrito.thirdparty.umeng.umengAgent
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.hideKeyboard
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.account.accountManager
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.chat.WordFilter
import com.velrito.turnover.manager.circle.applyJoinToClass
import com.velrito.turnover.model.account.ClassModel
import com.velrito.turnover.model.account.SchoolModel
import com.velrito.turnover.model.account.StudentInfo
import com.velrito.turnover.model.account.isDefaultSchool
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.searchClass
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.dialog.EditTextDialog
import com.velrito.turnover.widget.TitleBar
import com.velrito.turnover.widget.TurnoverButton

import java.util.UUID

/**
 * Serves as the click listener for every view registered in onCreate, and onClick dispatches on
 * the view id.
 */
class RegisterClassActivity : BaseActivity(), View.OnClickListener {

    /**
     * Built lazily on first use, which is when the create dialog checks a new class name.
     */
    private val wordFilter by lazy { WordFilter() }

    /**
     * Assigned in onCreate; search results replace its contents, and picking a row or changing the
     * school empties it.
     */
    private lateinit var adapter: ClassAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_class)
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(this)

        findViewById<TextView>(R.id.tv_education).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_area).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_school).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_college).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_grade).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.btn_new).setOnClickListener(this)
        findViewById<TurnoverButton>(R.id.btn_next).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_later).setOnClickListener(this)

        // College and grade search only on non-empty text, so the clears that onActivityResult
        // makes when an upstream choice changes start no search.
        findViewById<TextView>(R.id.tv_college).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    searchClass()
                }
            }
        })
        findViewById<TextView>(R.id.tv_grade).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    searchClass()
                }
            }
        })
        // If a picked ClassModel is in the tag and the trimmed text still equals its name, the
        // pick is kept and no search runs. Any other edit drops the tag and searches. For example,
        // after picking a class shown as "Class 3", typing "Class 34" clears the pick. check runs
        // last so the buttons match the updated tag.
        findViewById<EditText>(R.id.et_class).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val tag = findViewById<EditText>(R.id.et_class).tag
                if (tag is ClassModel) {
                    if (tag.name != s?.trim().toString()) {
                        findViewById<EditText>(R.id.et_class).tag = null
                        searchClass()
                    }
                } else {
                    searchClass()
                }
                check()
            }
        })
        // The search key hides the keyboard and searches; returning false leaves the event
        // unconsumed.
        findViewById<EditText>(R.id.et_class).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, i: Int, event: KeyEvent?): Boolean {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    (view as EditText).hideKeyboard()
                    searchClass()
                }
                return false
            }
        })

        // The tag is set before setText so the class watcher sees a matching name and keeps the
        // pick instead of searching again. check then enables btn_next, and the list is emptied.
        adapter = ClassAdapter { model ->
            findViewById<EditText>(R.id.et_class).tag = model
            findViewById<EditText>(R.id.et_class).setText(model.name)
            check()
            adapter.clear()
        }
        findViewById<RecyclerView>(R.id.class_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.class_list).adapter = adapter
        // Reports an event through umengAgent each time the screen is created.
        umengAgent.onEvent(this, "pv_clas_info", "填写班级资料")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers and results without data leave the form untouched; check runs only
        // after a handled result.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_EDUCATION -> {
                    // Every picker returns its choice under this one extra key; only the school
                    // picker returns a SchoolModel instead of a string.
                    val value = data.getStringExtra("extra_selected_value")
                    val preValue = findViewById<TextView>(R.id.tv_education).text?.trim()?.toString()
                    findViewById<TextView>(R.id.tv_education).text = value

                    // Compares the trimmed previous text with the new value, so re-picking the
                    // same education keeps school and college. A different value clears them,
                    // since they were chosen under the old one.
                    if (preValue != value) {
                        findViewById<TextView>(R.id.tv_school).text = null
                        findViewById<TextView>(R.id.tv_college).text = null
                    }
                }

                REQUEST_CODE_AREA -> {
                    val value = data.getStringExtra("extra_selected_value")
                    val preValue = findViewById<TextView>(R.id.tv_area).text?.trim()?.toString()
                    findViewById<TextView>(R.id.tv_area).text = value

                    // Same rule as for education: a different area clears school and college text.
                    if (preValue != value) {
                        findViewById<TextView>(R.id.tv_school).text = null
                        findViewById<TextView>(R.id.tv_college).text = null
                    }
                }

                REQUEST_CODE_SCHOOL -> {
                    // as? gives null when the extra is missing or not a SchoolModel, and then both
                    // the tag and the text become null.
                    val model = data.getSerializableExtra("extra_selected_value") as? SchoolModel
                    val preValue = findViewById<TextView>(R.id.tv_school).text?.trim()?.toString()
                    findViewById<TextView>(R.id.tv_school).tag = model
                    findViewById<TextView>(R.id.tv_school).text = model?.name

                    // Results, the picked class and college/grade belong to the old school, so they are cleared.
                    // Clearing the text fires the college and grade watchers, but they skip empty
                    // text and do not search.
                    if (preValue != model?.name) {
                        findViewById<TextView>(R.id.tv_college).text = null
                        findViewById<TextView>(R.id.tv_grade).text = null
                        findViewById<EditText>(R.id.et_class).tag = null
                        adapter.clear()
                    }
                    // A default school dims the grade label and field to 0.3 alpha and disables
                    // the field; any other school restores full alpha and enables it. A null model
                    // leaves the grade row as it was.
                    if (model != null) {
                        findViewById<TextView>(R.id.grade).alpha = if (model.isDefaultSchool()) 0.3f else 1f
                        findViewById<TextView>(R.id.tv_grade).alpha = if (model.isDefaultSchool()) 0.3f else 1f
                        findViewById<TextView>(R.id.tv_grade).isEnabled = !model.isDefaultSchool()
                    }
                }

                REQUEST_CODE_COLLEGE -> {
                    val value = data.getStringExtra("extra_selected_value")
                    findViewById<TextView>(R.id.tv_college).text = value
                }

                // Setting grade text fires the grade watcher, which searches when the value is
                // non-empty.
                REQUEST_CODE_GRADE -> {
                    val value = data.getStringExtra("extra_selected_value")
                    findViewById<TextView>(R.id.tv_grade).text = value
                }
            }
            check()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // tb_left is the id under which the title bar's left click arrives.
            R.id.tb_left -> finish()

            R.id.tv_education -> {
                RegisterSelectDataActivity.launchForEducation(this, REQUEST_CODE_EDUCATION)
            }

            R.id.tv_area -> {
                RegisterSelectDataActivity.launchForProvince(this, REQUEST_CODE_AREA)
            }

            // The school picker needs both education and area because both are passed to
            // launchForSchool; the toast names whichever is missing first.
            R.id.tv_school -> {
                val education = findViewById<TextView>(R.id.tv_education).text?.trim()?.toString()
                if (education.isNullOrEmpty()) {
                    toast("请先选择身份")
                } else {
                    val area = findViewById<TextView>(R.id.tv_area).text?.trim()?.toString()
                    if (area.isNullOrEmpty()) {
                        toast("请先选择地区")
                    } else {
                        RegisterSelectDataActivity.launchForSchool(this, education, area, REQUEST_CODE_SCHOOL)
                    }
                }
            }

            // Text alone is not enough: launchForCollege takes the SchoolModel from the tag. Both
            // failures show the same toast.
            R.id.tv_college -> {
                val school = findViewById<TextView>(R.id.tv_school).text?.trim()?.toString()
                if (school.isNullOrEmpty()) {
                    toast("请先选择学校")
                } else {
                    val model = findViewById<TextView>(R.id.tv_school).tag as? SchoolModel
                    if (model == null) {
                        toast("请先选择学校")
                    } else {
                        RegisterSelectDataActivity.launchForCollege(this, model, REQUEST_CODE_COLLEGE)
                    }
                }
            }

            // Grade opens with no precondition; for a default school the field is disabled, so the
            // click does not arrive.
            R.id.tv_grade -> {
                RegisterSelectDataActivity.launchForGrade(this, REQUEST_CODE_GRADE)
            }

            // The dialog is prefilled with the current class text. An empty name, or one that
            // wordFilter matches, shows a toast and keeps the dialog open. Otherwise
            // VerifyCardActivity is launched with the name and the form's StudentInfo, and the
            // dialog closes.
            R.id.btn_new -> {
                EditTextDialog(this).setTitle("创建班级")
                        .setText(findViewById<EditText>(R.id.et_class).text.trim().toString())
                        .setHint("请输入班级名称")
                        .setConfirmListener("创建") { dialog, s ->
                            if (s.isNullOrEmpty()) {
                                toast("班级名称不能为空")
                            } else {
                                // s is non-null here because the isNullOrEmpty branch was not
                                // taken.
                                if (wordFilter.hasWord(s!!)) {
                                    toast("班级名称包含不良信息")
                                } else {
                                    VerifyCardActivity.launchForCreate(this, s, getStudentInfo())
                                    dialog.dismiss()
                                }
                            }
                        }.show()
            }

            R.id.btn_next -> {
                // Only acts on a ClassModel picked from the list, the same condition check uses to
                // enable this button.
                val model = findViewById<EditText>(R.id.et_class).tag as? ClassModel
                if (model != null) {
                    joinClass(model)
                }
            }
            R.id.btn_later -> {
                // Skipping sets setupClass on accountManager, then moves on to LoginFinishActivity
                // and closes this screen.
                accountManager.setupClass = true
                startActivity(Intent(this@RegisterClassActivity, LoginFinishActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Needs a SchoolModel tag and non-empty college text. Grade and the class key may be empty, so
     * picking a college alone already lists that college's classes. Results are sorted by count on
     * the main queue and replace the list; a null list keeps the current rows. For example, counts
     * 12, 40 and 7 display as 40, 12, 7.
     */
    private fun searchClass() {
        val classKey = findViewById<EditText>(R.id.et_class).text.trim().toString()
        val model = findViewById<TextView>(R.id.tv_school).tag as? SchoolModel
        if (model != null) {
            val college = findViewById<TextView>(R.id.tv_college).text?.trim()?.toString() ?: return
            if (college.isEmpty()) return
            val grade = findViewById<TextView>(R.id.tv_grade).text?.trim()?.toString() ?: return
            ApiHelper.INSTANCE.searchClass(classKey, model.name, model.code, grade, college) { _, list, _ ->
                if (list != null) {
                    DispatchQueue.main.post {
                        val sortedClasses = list.sortedByDescending { it.count }
                        adapter.reset(sortedClasses)
                    }
                }
            }
        }
    }

    /**
     * The loading indicator stays up until the callback. Success goes to LoginFinishActivity and
     * finishes this screen; failure shows the returned error, or a fallback message when it is
     * null.
     */
    private fun joinClass(model: ClassModel) {
        showLoading()
        circleManager.applyJoinToClass(model.id) { isSuccess, error ->
            dismissLoading()
            if (isSuccess) {
                startActivity(Intent(this@RegisterClassActivity, LoginFinishActivity::class.java))
                finish()
            } else {
                toast(error ?: "加入班级失败")
            }
        }
    }

    /**
     * Both buttons need a school tag plus non-empty education, area and college, and also a grade
     * unless the school is a default one. btn_new additionally requires no picked class and
     * btn_next requires one, so at most one is enabled. For example, a non-default school with an
     * empty grade disables both.
     */
    fun check() {

        val education = findViewById<TextView>(R.id.tv_education).text?.trim()?.toString()
        val area = findViewById<TextView>(R.id.tv_area).text?.trim()?.toString()
        val school = findViewById<TextView>(R.id.tv_school).tag as? SchoolModel
        val college = findViewById<TextView>(R.id.tv_college).text?.trim()?.toString()
        val grade = findViewById<TextView>(R.id.tv_grade).text?.trim()?.toString()
        val model = findViewById<EditText>(R.id.et_class).tag as? ClassModel
        if (school != null) {
            // A default school doesn't require a grade
            findViewById<TurnoverButton>(R.id.btn_new).isEnabled =
                    if (school.isDefaultSchool()) {
                        !education.isNullOrEmpty() && !area.isNullOrEmpty() && !college.isNullOrEmpty() && model == null
                    } else {
                        !education.isNullOrEmpty() && !area.isNullOrEmpty() && !college.isNullOrEmpty() && !grade.isNullOrEmpty() && model == null
                    }

            findViewById<TurnoverButton>(R.id.btn_next).isEnabled =
                    if (school.isDefaultSchool()) {
                        !education.isNullOrEmpty() && !area.isNullOrEmpty() && !college.isNullOrEmpty() && model != null
                    } else {
                        !education.isNullOrEmpty() && !area.isNullOrEmpty() && !college.isNullOrEmpty() && !grade.isNullOrEmpty() && model != null
                    }
        } else {
            // Without a SchoolModel tag, nothing can be created or joined.
            findViewById<TurnoverButton>(R.id.btn_new).isEnabled = false
            findViewById<TurnoverButton>(R.id.btn_next).isEnabled = false
        }
    }

    /**
     * Reads the form as it stands, with a hard cast of the school tag. Its only caller is the
     * create dialog, opened from btn_new, which check enables only when that tag is a SchoolModel.
     * Each call makes a fresh random id, and grade may be empty for a default school.
     */
    private fun getStudentInfo(): StudentInfo {
        val education = findViewById<TextView>(R.id.tv_education).text.trim().toString()
        val area = findViewById<TextView>(R.id.tv_area).text.trim().toString()
        val school = findViewById<TextView>(R.id.tv_school).tag as SchoolModel
        val college = findViewById<TextView>(R.id.tv_college).text.trim().toString()
        val grade = findViewById<TextView>(R.id.tv_grade).text.trim().toString()

        return StudentInfo().apply {
            id = UUID.randomUUID().toString()
            role = education
            this.area = area
            schoolCode = school.code
            schoolName = school.name
            schoolCity = school.city
            faculty = college
            this.grade = grade
        }
    }

    /**
     * Lists search results; callback receives the ClassModel of the tapped row.
     */
    inner class ClassAdapter(val callback: (ClassModel) -> Unit) :
            BaseAdapter<ClassModel, ClassAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_register_class))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                // The tapped row's item is fetched with getItem and passed to the adapter's
                // callback through doWithPosition.
                itemView.setOnClickListener {
                    doWithPosition { this@ClassAdapter.callback(getItem(it)) }
                }
            }

            /**
             * The row view itself is a TextView, showing the class name followed by its member
             * count.
             */
            fun bind(model: ClassModel) {
                (itemView as TextView).text = "${model.name} ${model.count}人"
            }
        }
    }

    /**
     * Request codes tell onActivityResult which picker answered, so each must stay distinct.
     */
    companion object {
        private const val REQUEST_CODE_EDUCATION = 101
        private const val REQUEST_CODE_AREA = 102
        private const val REQUEST_CODE_SCHOOL = 103
        private const val REQUEST_CODE_COLLEGE = 104
        private const val REQUEST_CODE_GRADE = 105
    }

}
