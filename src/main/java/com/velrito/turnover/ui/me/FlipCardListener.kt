/*
 * Implemented by AccountFragment's child fragments to learn which side a finished flip left
 * showing.
 */
package com.velrito.turnover.ui.me

/***********************************************************
 * 用于AccountFragment和其Fragment的fragment 间通信
 **********************************************************/
interface FlipCardListener {

    fun onFlipCardEnd(isBack: Boolean)

}
