/*
 * Holds the hole list for a widget built on android BaseAdapter and makes a plain TextView per
 * item. reset replaces the contents and signals a redraw.
 */
package com.velrito.turnover.ui.messaging.hole

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velrito.turnover.model.interest.InterestModel

/**
 * 树洞广场标签云的数据：每个推荐树洞一个名称标签，点击回调该树洞
 */
class HoleTagsAdapter(private val click: (InterestModel) -> Unit) : BaseAdapter() {

    private val items = mutableListOf<InterestModel>()

    /**
     * The list is copied, so later changes to the caller's list are not seen until the next reset.
     */
    fun reset(list: List<InterestModel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * Ids are positions, so they are not stable across a reset.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * A recycled view is reused only if it is a TextView. Its text and click listener are set
     * again on each call, so a reused view never keeps the previous item's callback.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        ((convertView as? TextView) ?: TextView(parent.context)).apply {
            val interest = items[position]
            text = interest.name
            setOnClickListener { click(interest) }
        }
}
