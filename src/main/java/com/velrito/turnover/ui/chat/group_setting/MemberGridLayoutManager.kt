/*
 * A grid layout manager that refuses vertical scrolling, so the member grid never scrolls on its
 * own.
 */
package com.velrito.turnover.ui.chat.group_setting

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

internal class MemberGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
