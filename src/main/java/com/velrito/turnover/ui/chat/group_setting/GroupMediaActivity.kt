/*
 * Shows a group's media in a four-column grid backed by GroupMediaAdapter, where String items act
 * as full-width rows and other items take one cell. launch passes the session id as an intent
 * extra, and onCreate reads it back. The activity registers with EventBus once the list is set up
 * and unregisters in onDestroy.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.Event
import com.velrito.turnover.ui.basic.BaseActivity
import com.velrito.turnover.ui.chat.group_setting.adapter.GroupMediaAdapter
import com.velrito.turnover.widget.TitleBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupMediaActivity : BaseActivity(){

    private lateinit var adapter : GroupMediaAdapter

    lateinit var sessionId : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_media)

        // sessionId is assigned only when the extra is present, as launch supplies it.
        intent.getStringExtra(EXTRA_SESSION_ID)?.let { sessionId = it }

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        adapter = GroupMediaAdapter(this)
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        val manager = GridLayoutManager(this, 4)
        // String items take the whole row, other items one cell
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                return if ( adapter.getItem(position) is String){
                    // Returning spanCount (4) makes a String item fill its row, so the item after
                    // it starts a new row.
                    manager.spanCount
                } else {
                    1
                }
            }
        }

        findViewById<RecyclerView>(R.id.list).layoutManager = manager

        loadDataSource()
        // EventBus registration happens after the adapter and layout manager exist, and onDestroy
        // pairs it with unregister.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_SESSION_ID, sessionId)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun loadDataSource(){

    }

    /**
     * Counts String items at or before position. For items [String, A, B, String, C] and position
     * 4, the Strings at 0 and 3 give 2. indexOf uses the first equal item, so a duplicate is
     * judged by its earlier index.
     */
    fun clickDateNum(position : Int) : Int{
        var num = 0
        for (item in adapter.getItems()){
            if (adapter.getItems().indexOf(item) <= position){
                if ( item is String){
                    num ++
                }
            }
        }
        return num
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {

    }

    companion object {

        private const val EXTRA_SESSION_ID = "session_id"

        /**
         * Puts sessionId under EXTRA_SESSION_ID and starts the activity from the given context.
         */
        fun launch(context : Activity, sessionId : String) {
            val intent = Intent(context, GroupMediaActivity::class.java)
            intent.putExtra(EXTRA_SESSION_ID, sessionId)
            context.startActivity(intent)
        }
    }

}
