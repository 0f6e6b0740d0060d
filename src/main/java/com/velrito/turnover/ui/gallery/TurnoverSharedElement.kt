/*
 * Records a shared view's window position and size under a string key, so it can be passed between
 * screens as a Parcelable. The companion turns View/String pairs into a list of these records,
 * measuring each view's "from" bounds when it is created. Only the key and the from-bounds go
 * through the parcel; the view and the to-bounds stay local and are filled by setToView on the
 * receiving side.
 */
package com.velrito.turnover.ui.gallery

import android.os.Parcel
import android.os.Parcelable
import android.view.View

import androidx.core.util.Pair

import java.util.ArrayList

/**
 * 在界面切换间，传递共享元素信息
 * 传递过程抽象为：TurnoverSharedElement = T(pair)
 */
class TurnoverSharedElement private constructor() : Parcelable {
    var key: String? = null
    var fromLeft: Int = 0
    var fromTop: Int = 0
    var fromWidth: Int = 0
    var fromHeight: Int = 0
    var view: View? = null
    var toLeft: Int = 0
    var toTop: Int = 0
    var toWidth: Int = 0
    var toHeight: Int = 0

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        key = parcel.readString()
        fromLeft = parcel.readInt()
        fromTop = parcel.readInt()
        fromWidth = parcel.readInt()
        fromHeight = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeInt(fromLeft)
        parcel.writeInt(fromTop)
        parcel.writeInt(fromWidth)
        parcel.writeInt(fromHeight)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun setFromView(view: View) {
        val location = IntArray(2)
        // 共享view的坐标是窗口坐标系中的坐标
        view.getLocationInWindow(location)
        fromLeft = location[0]
        fromTop = location[1]
        fromWidth = view.width
        fromHeight = view.height
    }

    /**
     * A null view is ignored, which leaves the to-bounds at zero and view unset.
     */
    fun setToView(view: View?) {
        if (view != null) {
            this.view = view
            val location = IntArray(2)
            // 共享view的坐标是窗口坐标系中的坐标
            view.getLocationInWindow(location)
            toLeft = location[0]
            toTop = location[1]
            toWidth = view.width
            toHeight = view.height
        }
    }

    companion object CREATOR : Parcelable.Creator<TurnoverSharedElement> {

        override fun createFromParcel(parcel: Parcel): TurnoverSharedElement {
            return TurnoverSharedElement(parcel)
        }

        override fun newArray(size: Int): Array<TurnoverSharedElement?> {
            return arrayOfNulls(size)
        }

        private fun createFrom(pair: Pair<View, String>): TurnoverSharedElement {
            val turnoverSharedElement = TurnoverSharedElement()
            turnoverSharedElement.key = pair.second
            // The !! throws if the pair's view is null.
            turnoverSharedElement.setFromView(pair.first!!)
            return turnoverSharedElement
        }

        /**
         * pair 转 arrayList<TurnoverSharedElement>
         */
        fun exchangeTransfer(vararg pairs: Pair<View, String>): ArrayList<Parcelable> {
            val list = ArrayList<Parcelable>()
            pairs.forEach {
                list.add(createFrom(it))
            }
            return list
        }
    }
}
