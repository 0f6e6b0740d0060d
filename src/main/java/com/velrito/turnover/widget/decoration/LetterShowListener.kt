/*
 * Supplies the grouping letter for each adapter position to the header decoration.
 */
package com.velrito.turnover.widget.decoration

interface LetterShowListener {
    /** 返回指定位置条目对应的字母，由使用者实现 */
    fun onLetterShow(position: Int): Char
}
