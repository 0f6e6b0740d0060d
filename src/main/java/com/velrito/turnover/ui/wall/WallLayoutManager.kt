/*
 * Lays out a vertical list in groups of nine square tiles: a large tile beside two stacked small
 * ones, then two rows of three small ones, with the large tile switching sides from group to
 * group. Scrolling is tracked by hand in scrollY. Both onLayoutChildren and scrollVerticallyBy run
 * layoutChildren, which derives tile sizes from the width, finds the visible range, recycles views
 * that left it, and binds and places the rest.
 */
package com.velrito.turnover.ui.wall

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * @describe 每 9 项为一组、左右交错排列的布局管理器
 */
class WallLayoutManager(val context: Context): RecyclerView.LayoutManager() {

    // 一组 9 项的总高度
    private var groupHeight = 0

    /**
     * Gap in pixels between tiles.
     */
    private val offset = 5
    /**
     * Edge lengths of the small and large tiles, refreshed on each layout pass; getTotalY reads
     * the values from the last pass.
     */
    private var minWidth = 0
    private var maxWidth = 0

    var scrollY = 0
    /**
     * Start and exclusive end of the range bound in the previous pass, used to recycle views that
     * dropped out of the new range.
     */
    var lastStartIndex = 0
    var lastEndIndex = 0

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Returns only the distance actually applied: scrollY 100 with dy -150 stops at 0 and returns
     * -100.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val totalY = getTotalY()

        var willScroll = dy
        val tempScrollY = scrollY + dy

        if (tempScrollY < 0 || totalY <= height){
            willScroll = -scrollY
            scrollY = 0
        }else if( tempScrollY > totalY - height){
            willScroll = totalY - height - scrollY
            scrollY = totalY - height
        }else{
            willScroll = dy
            scrollY += willScroll
        }

        layoutChildren(recycler , state , false)

        return willScroll
    }

    /**
     * Odd groups put the large tile on the left; position 12 is in group 1, so this returns true.
     */
    fun isLeft(position: Int): Boolean = position / 9 % 2 == 1

    private fun isLeft(): Boolean = scrollY / (maxWidth + minWidth * 2 + offset * 3) % 2 == 1

    fun isScrollBottom(): Boolean = scrollY + height >= getTotalY()

    /**
     * A real pass lays out with calculate set, so scrollY is clamped to the new content height.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if(state.itemCount == 0 || state.isPreLayout) {
            detachAndScrapAttachedViews(recycler)
            return
        }
        detachAndScrapAttachedViews(recycler)
        layoutChildren(recycler , state , true)
    }

    private fun layoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State , calculate: Boolean){
        if(state.isPreLayout) return

        minWidth = minWidth()
        maxWidth = maxWidth()

        groupHeight = maxWidth + minWidth * 2 + offset * 3

        // Clamping keeps a data or size change from leaving the view scrolled past the end.
        if (calculate) scrollY = scrollY.coerceAtMost(maxOf(0, getTotalY() - height))

        val firstVisible = findFirstVisibleIndex()
        var count = findMaxCountNum() + firstVisible

        if(count > state.itemCount) count = state.itemCount

        if (firstVisible != lastStartIndex) {
            // Children follow position order, so those scrolled off the top have the lowest
            // indices; removing the highest index first keeps the lower indices valid.
            if (firstVisible > lastStartIndex) {
                for (i in firstVisible - lastStartIndex - 1 downTo 0) {
                    if (getChildAt(i) != null) {
                        removeAndRecycleViewAt(i, recycler)
                    }
                }
            }
        }

        if(count != lastEndIndex){
            if(lastEndIndex > count){
                for(i in (childCount - 1) downTo (childCount - (lastEndIndex - count) - 1)){
                    if(getChildAt(i) != null) {
                        removeAndRecycleViewAt(i, recycler)
                    }
                }
            }
        }

        detachAndScrapAttachedViews(recycler)

        for(position in firstVisible until count){

            val view = recycler.getViewForPosition(position)
            addView(view)

            val index = position % 9

            // Forces each tile's size over the item's own layout params.
            view.layoutParams.width = if(index == 0) maxWidth else minWidth
            view.layoutParams.height = if(index == 0) maxWidth else minWidth
            measureChildWithMargins(view , 0 , 0)

            val top = getTop(position)
            val isLeft = isLeft(position)

            when(index){
                0 -> {
                    if(isLeft) layoutDecoratedWithMargins(view , 0 , top , maxWidth , top + maxWidth)
                    else layoutDecoratedWithMargins(view , width - maxWidth , top , width , top + maxWidth)
                }
                1 -> {
                    if(isLeft) layoutDecoratedWithMargins(view , width - minWidth , top , width , top + minWidth)
                    else layoutDecoratedWithMargins(view , 0 , top , minWidth , top + minWidth)
                }
                2 -> {
                    if(isLeft) layoutDecoratedWithMargins(view , width - minWidth , top , width , top + minWidth)
                    else layoutDecoratedWithMargins(view , 0 , top , minWidth , top + minWidth)
                }
                3 -> layoutDecoratedWithMargins(view , 0 , top , minWidth , top + minWidth)
                4 -> layoutDecoratedWithMargins(view , minWidth + offset , top , minWidth * 2 + offset , top + minWidth)
                5 -> layoutDecoratedWithMargins(view , width - minWidth , top , width , top + minWidth)
                6 -> layoutDecoratedWithMargins(view , 0 , top , minWidth , top + minWidth)
                7 -> layoutDecoratedWithMargins(view , minWidth + offset , top , minWidth * 2 + offset , top + minWidth)
                8 -> layoutDecoratedWithMargins(view , width - minWidth , top , width , top + minWidth)
            }
        }

        lastStartIndex = firstVisible
        lastEndIndex = count
    }

    /**
     * With width 1010 (small 333, large 672, group 1353), position 13 is index 4 of group 1, so
     * its top is 1353 + 677 - scrollY.
     */
    private fun getTop(position: Int): Int{
        var base = 0
        when(position % 9){
            2 -> base = minWidth + offset
            3,4,5 -> base = maxWidth + offset
            6,7,8 -> base = maxWidth + minWidth + offset * 2
        }
        return position / 9 * groupHeight + base - scrollY
    }

    /**
     * Whole groups plus the height the partial last group reaches; 20 items give 2 × 1353 + 672 +
     * paddingBottom.
     */
    private fun getTotalY(): Int{
        val y = maxWidth + minWidth * 2 + offset * 3

        val count = itemCount

        val mod = count % 9
        val bottom = when{
            mod == 1 || mod == 2 || mod == 3 -> maxWidth
            mod == 4 || mod == 5 || mod == 6 -> maxWidth + offset + minWidth
            mod == 7 || mod == 8 -> maxWidth + offset * 2 + minWidth * 2
            else -> 0
        }

        return count / 9 * y + bottom + paddingBottom
    }

    override fun canScrollVertically(): Boolean{
        return true
    }

    /**
     * scrollY 2000 is 647 into group 1, which is not past 672, so the first index is 9.
     */
    private fun findFirstVisibleIndex(): Int{
        val temp = scrollY % groupHeight
        val rowStart = if(temp > maxWidth) 3 else 0
        val base = if(temp > maxWidth + minWidth + offset) 6 else rowStart
        return scrollY / groupHeight * 9 + base
    }

    /**
     * rightHeight is the viewport height left below the current group. Each later group it reaches
     * sets the count to 2, 3, 6 or 9 by how deep it reaches, and the rest of the current group is
     * added. With height 2000 at scrollY 2000, 1294 passes 1010, so 9 + 9 = 18.
     */
    private fun findMaxCountNum(): Int{
        val temp = scrollY % groupHeight
        val rowStart = if(temp > maxWidth) 3 else 0
        val base = if(temp > maxWidth + offset + minWidth) 6 else rowStart

        val rightHeight = height - (groupHeight - temp)

        val averageCount = height / groupHeight + 1

        var finalCount = 0

        for(i in 0 until averageCount){
            if(rightHeight > groupHeight * i)
                finalCount = 2 + i * 9
            if(rightHeight > groupHeight * i + minWidth + offset)
                finalCount = 3 + i * 9
            if(rightHeight > groupHeight * i + maxWidth)
                finalCount = 6 + i * 9
            if(rightHeight > groupHeight * i + maxWidth + minWidth + offset)
                finalCount = 9 + i * 9
        }

        finalCount += 9 - base

        return finalCount
    }

    /**
     * Three small tiles and two gaps fill the width; the large tile takes the width minus one
     * small tile and one gap.
     */
    fun minWidth(): Int = (width - offset * 2) / 3

    fun maxWidth(): Int = width - minWidth() - offset
}
