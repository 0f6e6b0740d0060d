/*
 * Lets the user pick chat circles and hands the chosen ids back to the caller. launch puts the
 * current selection into the intent, and onCreate reads it back. The same list instance goes to
 * GroupAdapter and is returned with RESULT_OK when the finish button is tapped. The list shows up
 * to three circle ids from recent sessions first, then all circles ordered by first letter, with a
 * slide bar for jumping to a letter. Searching filters a snapshot of the adapter's items and
 * restores that snapshot when the search stops.
 */
package com.velrito.turnover.ui.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.velrito.turnover.R
import com.velrito.turnover.common.extension.firstLetter
import com.velrito.turnover.manager.account.circleManager
import com.velrito.turnover.manager.account.sessionManager
import com.velrito.turnover.manager.chat.getSortedCircles
import com.velrito.turnover.model.CircleModel
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.widget.search.SearchBar
import kotlinx.android.synthetic.main.activity_chat_group_select.*

class ChatGroupSelectActivity : BaseActivity() {

    companion object {
        const val EXTRA_SELECTED_GROUP_IDS = "extra_selected_group_ids"

        fun launch(activity: Activity, selectedGroupIds: java.util.ArrayList<String>, requestCode: Int) {
            val intent = Intent(activity, ChatGroupSelectActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_SELECTED_GROUP_IDS, selectedGroupIds)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var selectedGroupIds: ArrayList<String>
    private lateinit var adapter: GroupAdapter
    private var searching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_group_select)

        // The extra must be present, as launch always sets it; otherwise the !! throws.
        this.selectedGroupIds = intent.getStringArrayListExtra(EXTRA_SELECTED_GROUP_IDS)!!

        title_bar.setLeftClickListener {
            finish()
        }

        // Computed once here: with two ids preselected the label ends in "(2)", and with none it
        // has no suffix.
        finish.text = "完成${if (selectedGroupIds.isEmpty()) "" else "(${selectedGroupIds.size})"}"
        finish.setOnClickListener {
            val intent = Intent()
            intent.putStringArrayListExtra(EXTRA_SELECTED_GROUP_IDS, selectedGroupIds)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        search_bar.setOnSearchListener(object : SearchBar.OnSearchListener {

            // Snapshot of the full list taken at search start, so every keystroke filters the
            // complete data rather than the previous result.
            private val data = ArrayList<Any>()

            override fun onSearchStart() {
                searching = true
                data.clear()
                data.addAll(adapter.getItems())
                adapter.clear()
            }

            override fun onSearchStop() {
                searching = false
                adapter.reset(data)
            }

            override fun onSearch(keywords: String) {
                val temp = ArrayList<Any>()
                data.forEach {
                    // Only CircleModel entries can match, so the recommended id strings drop out
                    // during a search; the match is a case-sensitive substring test.
                    if (it is CircleModel && it.name.contains(keywords)) {
                        temp.add(it)
                    }
                }
                adapter.reset(temp)
            }
        })

        // Built after the search listener is registered, which is fine because the listener only
        // touches adapter when a search event fires.
        adapter = GroupAdapter(selectedGroupIds) {}
        list.setLayoutManager(LinearLayoutManager(this))
        list.itemAnimator = null
        list.adapter = adapter

        setupForwardList()
    }

    override fun onBackPressed() {
        if (searching) {
            search_bar.quit()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupForwardList() {
        val items = ArrayList<Any>()

        // 推荐
        run {
            val temp = ArrayList<String>()
            // 最近会话对应的组
            for (circle in sessionManager.sorter.getSortedCircles()) {
                // Keeps at most the first three circles from the session order.
                if (temp.size >= 3) {
                    break
                }
                temp.add(circle.id)
            }
            if (temp.isNotEmpty()) {
                // Ids (Strings) come before CircleModels in the same list, which is why items is
                // typed ArrayList<Any>.
                items.addAll(temp)
            }
        }

        // 所有组
        run {
            val temp = circleManager.getAllCircles().sortedWith(kotlin.Comparator { o1, o2 ->
                val firstLetter1 = o1.name.firstLetter()
                // A '#' first letter ranks as 'z', so such names sort with the z group after all
                // other letters; sortedWith is stable, so ties keep their input order.
                val letter1 = if (firstLetter1 == '#') 'z'.toInt() else firstLetter1.toInt()
                val firstLetter2 = o2.name.firstLetter()
                val letter2 = if (firstLetter2 == '#') 'z'.toInt() else firstLetter2.toInt()
                letter1.compareTo(letter2)
            })
            if (temp.isNotEmpty()) {
                items.addAll(temp)
                setupSlideBar(temp)
            }
        }

        adapter.reset(items)
    }

    private fun setupSlideBar(temp: List<CircleModel>) {
        val letters = ArrayList<Char>()
        // '☆' always leads the letter list and scrolls to the very top, where the recommended
        // section is.
        letters.add('☆')
        temp.forEach {
            val character = it.name.firstLetter()
            if (!letters.contains(character)) {
                letters.add(character)
            }
        }
        slide_bar.setLetters(letters)

        slide_bar.setSliding { character ->
            if (character == '☆') {
                val manager = list.layoutManager as LinearLayoutManager
                manager.scrollToPositionWithOffset(0, 0)
            } else {
                // Scrolls to the first circle with that letter by its adapter position, which
                // includes the recommended offset: with three recent ids, the first circle sits at
                // index 3. If the circle is not among the adapter's items, as while searching,
                // index is -1 and nothing scrolls.
                val found = temp.find { it.name.firstLetter() == character }
                if (found != null) {
                    val index = adapter.getItems().indexOf(found)
                    if (index >= 0) {
                        val manager = list.layoutManager as LinearLayoutManager
                        manager.scrollToPositionWithOffset(index, 0)
                    }
                }
            }
        }
    }
}
