/*
 * Turns each adapter item into a child view and places the children over a sphere, scaling and
 * fading each by its depth. Setting adapter registers a data observer, so each change the adapter
 * reports rebuilds the children through reload, and the next layout pass positions them.
 */
package com.velrito.turnover.widget.tagcloud

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lays the adapter's views out as a cloud: spread over a sphere seen from the front, the nearer a
 * tag the larger and more opaque it is.
 */
class TagCloudView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val observer = object : DataSetObserver() {
        override fun onChanged() = reload()
    }

    var adapter: BaseAdapter? = null
        set(value) {
            // The old adapter is unregistered first so its later changes stop rebuilding this
            // view; a null adapter leaves no children.
            field?.unregisterDataSetObserver(observer)
            field = value
            value?.registerDataSetObserver(observer)
            reload()
        }

    private fun reload() {
        removeAllViews()
        val adapter = adapter ?: return
        // No convertView is passed, so every reload builds all child views anew.
        for (i in 0 until adapter.count) addView(adapter.getView(i, null, this))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children measure at the size they want, while this view takes the size its parent
        // offers, or the suggested minimum when unspecified.
        measureChildren(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        // Child centres stay within 40% of the smaller side from the view's centre; with no
        // children the loop never runs, so count is never divided by zero.
        val radius = min(width, height) * 0.4f
        for (i in 0 until count) {
            // Points on a golden-angle spiral cover the sphere evenly; z is the depth towards the viewer.
            val y = 1 - 2 * (i + 0.5f) / count
            val ring = sqrt(1 - y * y)
            val angle = i * 2.3999631f
            val x = cos(angle) * ring
            // depth maps sin from -1..1 onto 0..1. For count 4 and i 0: y is 0.75, angle 0, depth
            // 0.5, giving scale 0.8 and alpha 0.7.
            val depth = (sin(angle) * ring + 1) / 2
            val child = getChildAt(i)
            child.scaleX = 0.6f + 0.4f * depth
            child.scaleY = child.scaleX
            child.alpha = 0.4f + 0.6f * depth
            val cx = (width / 2 + x * radius).toInt()
            val cy = (height / 2 + y * radius).toInt()
            child.layout(cx - child.measuredWidth / 2, cy - child.measuredHeight / 2,
                cx + child.measuredWidth / 2, cy + child.measuredHeight / 2)
        }
    }
}
