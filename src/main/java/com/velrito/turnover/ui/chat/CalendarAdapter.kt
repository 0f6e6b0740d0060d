/*
 * Lists months with one Calendar per row. Each row shows its month title and a MonthView for that
 * calendar, and taps in a MonthView are passed to the clicking callback given to the adapter.
 */
package com.velrito.turnover.ui.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.getDataFormatYYMM
import com.velrito.turnover.ui.basic.BaseAdapter
import com.velrito.turnover.widget.MonthView
import java.util.Calendar

/**
 * 每行一个月份，点击某天回调该天的时间
 */
class CalendarAdapter(val clicking: (Long) -> Unit) : BaseAdapter<Calendar, CalendarAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_calendar_month, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val calendar = getItem(position)
        holder.title.text = calendar.timeInMillis.getDataFormatYYMM()
        holder.month.setCalendar(calendar)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        /**
         * The callback is wired once per holder, so rebinding only changes the calendar that is
         * shown.
         */
        val month: MonthView = itemView.findViewById<MonthView>(R.id.month).apply { clickingCalendar(clicking) }
    }
}
