/*
 * A SwipeRefreshLayout with no added behaviour, plus a nested OnRefreshListener that only extends
 * the base listener interface.
 */
package com.velrito.turnover.widget.swiperefresh

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeRefreshLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    interface OnRefreshListener : SwipeRefreshLayout.OnRefreshListener
}
