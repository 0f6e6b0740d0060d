/*
 * A picker for one of five default group avatars. Init loads DEFAULT_GROUP_AVATARS entries 0 to 4
 * into five AvatarViews and marks the first one selected. Clicking an unselected view updates the
 * 1-based selectPosition and the isSelected flags, requests a layout and reports the chosen URL.
 * onLayout then pins the viewSelect badge to the bottom-right corner of the selected view.
 * getSelectAvatarUrl reads the same selectPosition.
 */
package com.velrito.turnover.widget.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.turnover.R
import com.velrito.turnover.common.DEFAULT_GROUP_AVATARS
import com.velrito.turnover.common.extension.loadImage
import com.velrito.turnover.widget.AvatarView

class ChatGroupIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    private val view1: AvatarView
    private val view2: AvatarView
    private val view3: AvatarView
    private val view4: AvatarView
    private val view5: AvatarView

    private val viewSelect: View

    /**
     * 1-based index into DEFAULT_GROUP_AVATARS, where -1 means nothing is selected; init sets it
     * to 1.
     */
    private var selectPosition = -1

    /**
     * Receives the URL of a newly clicked avatar; it is not called for the initial default
     * selection.
     */
    var onSelectListener: ((String) -> Unit)? = null

    init {
        inflate(context, R.layout.layout_modify_grou_icon, this)
        view1 = findViewById(R.id.iv_header_1)
        view2 = findViewById(R.id.iv_header_2)
        view3 = findViewById(R.id.iv_header_3)
        view4 = findViewById(R.id.iv_header_4)
        view5 = findViewById(R.id.iv_header_5)

        view1.loadImage(DEFAULT_GROUP_AVATARS[0])
        view2.loadImage(DEFAULT_GROUP_AVATARS[1])
        view3.loadImage(DEFAULT_GROUP_AVATARS[2])
        view4.loadImage(DEFAULT_GROUP_AVATARS[3])
        view5.loadImage(DEFAULT_GROUP_AVATARS[4])

        viewSelect = findViewById(R.id.iv_select)
        viewSelect.visibility = View.VISIBLE

        selectPosition = 1
        view1.isSelected = true
        setOnClick(view1, 1)
        setOnClick(view2, 2)
        setOnClick(view3, 3)
        setOnClick(view4, 4)
        setOnClick(view5, 5)
    }

    private fun unSelectAll() {
        view1.isSelected = false
        view2.isSelected = false
        view3.isSelected = false
        view4.isSelected = false
        view5.isSelected = false
    }

    private fun setOnClick(target: View, position: Int) {
        target.setOnClickListener {
            // Clicking the already selected avatar does nothing, so the listener never fires twice
            // for the same choice.
            if (!target.isSelected) {
                viewSelect.visibility = VISIBLE
                selectPosition = position
                unSelectAll()
                target.isSelected = true
                // Needed because the badge is placed only in onLayout.
                requestLayout()
                // Converts the 1-based position to an array index, e.g. position 3 reads
                // DEFAULT_GROUP_AVATARS[2].
                onSelectListener?.invoke(DEFAULT_GROUP_AVATARS[position - 1])
            }
        }
    }

    private fun layoutSelect(view: View) {
        val width = viewSelect.measuredWidth
        val height = viewSelect.measuredHeight
        // Aligns the badge's bottom-right with the target's; e.g. a target with right 300 and
        // bottom 200 and a 40x40 badge gives bounds 260,160,300,200.
        viewSelect.layout(view.right - width, view.bottom - height, view.right, view.bottom)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The superclass lays out all children first, so the badge position set afterwards
        // overrides its constraint-based one.
        super.onLayout(changed, left, top, right, bottom)

        if (selectPosition == -1) return

        when (selectPosition) {
            1 -> {
                layoutSelect(view1)
            }
            2 -> {
                layoutSelect(view2)
            }
            3 -> {
                layoutSelect(view3)
            }
            4 -> {
                layoutSelect(view4)
            }
            5 -> {
                layoutSelect(view5)
            }
        }
    }

    fun getSelectAvatarUrl(): String {
        // Any position outside 1..5 yields an empty string instead of indexing the array.
        return if (selectPosition == -1 || 1 > selectPosition || 5 < selectPosition) {
            ""
        } else {
            DEFAULT_GROUP_AVATARS[selectPosition - 1]
        }
    }
}
