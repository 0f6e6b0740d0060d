/*
 * Shows a one-choice list used during registration and hands the chosen item back to the activity
 * that launched it. Each companion launcher starts the screen with a data type plus the extras
 * that type needs. onCreate reads those values, or restored state, and setup fills the list from
 * fixed labels, the bundled city.json asset, generated grade years, or a server search run by
 * refresh. Tapping a row returns the item under EXTRA_SELECTED_VALUE with RESULT_OK and finishes.
 * Where the add button is visible, the name typed into it is word-filtered, created on the server
 * and followed by another refresh.
 */
package com.velrito.turnover.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.doWithPosition
import com.velrito.turnover.common.extension.inflate
import com.velrito.turnover.common.extension.toast
import com.velrito.turnover.common.util.DispatchQueue
import com.velrito.turnover.manager.chat.WordFilter
import com.velrito.turnover.model.account.SchoolModel
import com.velrito.turnover.model.account.defaultSchool
import com.velrito.turnover.model.account.isDefaultSchool
import com.velrito.turnover.network.http.ApiHelper
import com.velrito.turnover.network.http.createFaculty
import com.velrito.turnover.network.http.createMiddleSchool
import com.velrito.turnover.network.http.searchFaculty
import com.velrito.turnover.network.http.searchMiddleSchool
import com.velrito.turnover.network.http.searchSchool
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.ui.dialog.EditTextDialog
import kotlinx.android.synthetic.main.activity_register_select_data.*
import java.util.Calendar

class RegisterSelectDataActivity : BaseActivity() {
    companion object {
        /**
         * Callers read the result under this key. A SchoolModel row is put as a Serializable, and
         * every other row is cast to String, so non-school lists must hold Strings.
         */
        const val EXTRA_SELECTED_VALUE = "extra_selected_value"

        /**
         * These keys name both the intent extras and the Bundle entries written in
         * onSaveInstanceState, so the two read paths in onCreate line up.
         */
        private const val EXTRA_DATA_TYPE = "extra_data_type"
        private const val EXTRA_EDUCATION = "extra_education"
        private const val EXTRA_AREA = "extra_area"
        private const val EXTRA_SCHOOL = "extra_school"
        private const val EXTRA_PROVINCE = "extra_province"

        /**
         * setup and refresh branch on these codes. A missing extra reads as 0, which matches no
         * branch, so the list stays empty.
         */
        private const val DATA_TYPE_EDUCATION = 1
        private const val DATA_TYPE_PROVINCE = 2
        private const val DATA_TYPE_CITY = 3
        private const val DATA_TYPE_SCHOOL = 4
        private const val DATA_TYPE_COLLEGE = 5
        private const val DATA_TYPE_GRADE = 6
        private const val REQUEST_CODE_CITY = 106

        private val EDUCATION_DATA = listOf("研究生", "大学生")

        fun launchForEducation(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_EDUCATION)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchForProvince(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_PROVINCE)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchForCity(activity: Activity, province: String, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_CITY)
            intent.putExtra(EXTRA_PROVINCE, province)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchForSchool(activity: Activity, education: String, area: String, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_SCHOOL)
            intent.putExtra(EXTRA_EDUCATION, education)
            intent.putExtra(EXTRA_AREA, area)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchForCollege(activity: Activity, school: SchoolModel, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_COLLEGE)
            intent.putExtra(EXTRA_SCHOOL, school)
            activity.startActivityForResult(intent, requestCode)
        }

        fun launchForGrade(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, RegisterSelectDataActivity::class.java)
            intent.putExtra(EXTRA_DATA_TYPE, DATA_TYPE_GRADE)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Being lazy, the asset is read and parsed only on first use by the province or city list. Its
     * top-level keys are province names, and each value is a JSON array of city strings.
     */
    private val areaJsonObject: JsonObject by lazy {
        JsonParser().parse(assets.open("city.json").use { it.readBytes() }.toString(Charsets.UTF_8)).asJsonObject
    }

    private var type = 0
    private var education: String? = null
    private var area: String? = null
    private var school: SchoolModel? = null
    private var province: String? = null
    /**
     * Assigned in onCreate before setup runs, and every later use follows setup.
     */
    private lateinit var adapter: DataAdapter
    private val wordFilter: WordFilter by lazy { WordFilter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_select_data)
        // After recreation the values saved in onSaveInstanceState take precedence over the
        // launching intent's extras.
        if (savedInstanceState!=null){
            type=savedInstanceState.getInt(EXTRA_DATA_TYPE)
            education=savedInstanceState.getString(EXTRA_EDUCATION)
            area=savedInstanceState.getString(EXTRA_AREA)
            school=savedInstanceState.getSerializable(EXTRA_SCHOOL) as? SchoolModel
            province=savedInstanceState.getString(EXTRA_PROVINCE)
        }else{
            type = intent.getIntExtra(EXTRA_DATA_TYPE, 0)
            education = intent.getStringExtra(EXTRA_EDUCATION)
            area = intent.getStringExtra(EXTRA_AREA)
            school = intent.getSerializableExtra(EXTRA_SCHOOL) as? SchoolModel
            province = intent.getStringExtra(EXTRA_PROVINCE)
        }

        title_bar.setLeftClickListener { finish() }
        add.setOnClickListener {
            showEditDialog()
        }
        refresh_layout.setOnRefreshListener { refresh() }
        // Pull-to-refresh stays off unless setup turns it on for the school and college lists, the
        // only lists that refresh reloads.
        refresh_layout.isEnabled = false

        // The clicked item becomes the result, and finish closes this screen.
        adapter = DataAdapter {
            val data = Intent()
            if (it is SchoolModel) {
                data.putExtra(EXTRA_SELECTED_VALUE, it)
            } else {
                data.putExtra(EXTRA_SELECTED_VALUE, it as String)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        list.adapter = this.adapter
        setup()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes a selection from a child picker started with REQUEST_CODE_CITY back up as this
        // screen's own result and closes. Cancelled results, results without data and other
        // request codes are ignored.
        if (requestCode == REQUEST_CODE_CITY && resultCode == Activity.RESULT_OK && data != null) {
            val province = data!!.getStringExtra(EXTRA_SELECTED_VALUE)
            val intent=Intent()
            intent.putExtra(EXTRA_SELECTED_VALUE,province)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_DATA_TYPE,type)
        outState.putString(EXTRA_EDUCATION,education)
        outState.putString(EXTRA_AREA,area)
        outState.putSerializable(EXTRA_SCHOOL,school)
        outState.putString(EXTRA_PROVINCE,province)
    }

    /**
     * Static lists are filled once here. The school and college lists only show the spinner and
     * start refresh, and they stay empty until the server callback resets them.
     */
    private fun setup() {
        when (type) {
            DATA_TYPE_EDUCATION -> {
                title_bar.setTitleText("选择身份")
                adapter.addAll(EDUCATION_DATA)
            }
            DATA_TYPE_PROVINCE -> {
                title_bar.setTitleText("选择地区")
                val data = areaJsonObject.keySet()
                adapter.addAll(data)
            }
            DATA_TYPE_CITY -> {
                title_bar.setTitleText("选择地区")
                // Looks up the province name given at launch as a key of the parsed object and
                // copies its array elements as strings.
                val provinceObject = areaJsonObject.getAsJsonArray(province)
                val data = arrayListOf<String>()
                for (i in 0 until provinceObject.size()) {
                    data.add(provinceObject.get(i).asString)
                }
                adapter.addAll(data)
            }
            DATA_TYPE_SCHOOL -> {
                title_bar.setTitleText("选择学校")
                // The add button is shown for schools only when education is "中学生", since addData
                // creates a school only in that case.
                if (education == "中学生") {
                    add.visibility = View.VISIBLE
                }
                refresh_layout.isEnabled = true
                refresh()
            }
            DATA_TYPE_COLLEGE -> {
                title_bar.setTitleText("选择院系")
                add.visibility = View.VISIBLE
                refresh_layout.isEnabled = true
                refresh()
            }
            DATA_TYPE_GRADE -> {
                title_bar.setTitleText("选择年级")
                val data = arrayListOf<String>()
                // Builds one "级" label per year from 1950 through the current year inclusive, so
                // currentYear - 1949 entries. They are then reversed, so the current year comes
                // first and 1950 comes last.
                val currentYear = Calendar.getInstance()[Calendar.YEAR]
                for (i in 1950 until (currentYear + 1)) {
                    data.add("${i}级")
                }
                data.reverse()
                adapter.addAll(data)
            }
        }
    }

    /**
     * Every branch clears the spinner: the server branches clear it in their callbacks, and the
     * else branch clears it at once. Callbacks post to DispatchQueue.main before touching views or
     * the adapter. When the returned list is null, the existing rows are kept.
     */
    fun refresh() {
        refresh_layout.isRefreshing = true
        when (type) {
            DATA_TYPE_SCHOOL -> {
                if (education == "中学生") {
                    // Middle schools come from the full area string, wrapped one by one in
                    // SchoolModel, and are kept in server order.
                    ApiHelper.INSTANCE.searchMiddleSchool(area!!) { _, schools, _ ->
                        DispatchQueue.main.post(Runnable {
                            refresh_layout.isRefreshing = false
                            if (schools != null) {
                                adapter.reset(schools.map { SchoolModel(it) })
                            }
                        })
                    }
                } else {
                    // The search term is the first two characters of area, so area must have at
                    // least two characters or substring throws. The results are then narrowed to
                    // schools whose province is contained in the full area, sorted by name, with
                    // the default school put first. For example, an area of "ABCD" searches "AB"
                    // and keeps a school with province "BC".
                    ApiHelper.INSTANCE.searchSchool(area!!.substring(IntRange(0, 1))) { _, schools, _ ->
                        DispatchQueue.main.post(Runnable {
                            refresh_layout.isRefreshing = false
                            if (schools != null) {
                                val filterData = schools.filter { area!!.contains(it.province) }.sortedBy { it.name }.toMutableList()
                                filterData.add(0, SchoolModel().defaultSchool())
                                adapter.reset(filterData)
                            }
                        })
                    }
                }
            }
            DATA_TYPE_COLLEGE -> {
                ApiHelper.INSTANCE.searchFaculty(school!!.code) { _, colleges, _ ->
                    DispatchQueue.main.post(Runnable {
                        refresh_layout.isRefreshing = false
                        if (colleges != null) {
                            // Faculties are shown in reverse of the order the server returns.
                            adapter.reset(colleges.reversed())
                        }
                    })
                }
            }
            else ->{
                //no refresh data
                refresh_layout.isRefreshing=false
            }
        }
    }

    /**
     * Names that fail the word filter stop here with a toast, before any loading indicator is
     * shown. Only the middle-school list and the college list send a create request, and on
     * success the list reloads through refresh.
     */
    private fun addData(name: String) {
        if (wordFilter.hasWord(name)) {
            toast("名称包含不良信息")
            return
        }
        showLoading()
        if (type == DATA_TYPE_SCHOOL && education == "中学生") {
            ApiHelper.INSTANCE.createMiddleSchool(name, area!!) { success, errorMsg ->
                dismissLoading()
                DispatchQueue.main.post(Runnable {
                    if (success) {
                        refresh()
                    } else {
                        toast(errorMsg ?: "添加失败")
                    }
                })
            }
        } else if (type == DATA_TYPE_COLLEGE) {
            ApiHelper.INSTANCE.createFaculty(name,school!!.code){ success, errorMsg ->
                dismissLoading()
                DispatchQueue.main.post(Runnable {
                    if (success) {
                        refresh()
                    } else {
                        toast(errorMsg?:"添加失败")
                    }
                })
            }
        }
    }

    /**
     * Title and hint use school wording only for DATA_TYPE_SCHOOL and faculty wording for any
     * other type. The dialog is dismissed whether or not the name was empty.
     */
    private fun showEditDialog() {
        EditTextDialog(this)
            .setTitle(if (type == DATA_TYPE_SCHOOL) "添加学校" else "添加院系")
            .setHint(if (type == DATA_TYPE_SCHOOL) "请输入学校" else "请输入院系")
            .setConfirmListener { dialog, name ->
                if (name.isNullOrEmpty()) {
                    toast(if (type == DATA_TYPE_SCHOOL) "请输入学校" else "请输入院系")
                } else {
                    addData(name)
                }
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Items are untyped because rows are either Strings or SchoolModel objects. dataSelected
     * receives the tapped item unchanged.
     */
    inner class DataAdapter(val dataSelected: (Any) -> Unit) :
        BaseAdapter<Any, DataAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_register_select_data))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvData: TextView = itemView.findViewById(R.id.tv_data)

            init {
                itemView.setOnClickListener {
                    // getItem uses the position supplied by doWithPosition, so the item is read at
                    // click time rather than cached in bind.
                    doWithPosition {
                        dataSelected.invoke(getItem(it))
                    }
                }
            }

            fun bind(data: Any) {
                tvData.text = if (data is SchoolModel) {
                    // The default school, placed first in the school list, is shown with an extra
                    // suffix after its name. Every other school shows its plain name.
                    if (data.isDefaultSchool()) "${data.name}（先看看~）" else data.name
                } else (data as String)
            }
        }
    }
}
