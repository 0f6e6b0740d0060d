/*
 * Draws a letter header above each RecyclerView row that starts a new letter group, and reserves
 * room for it. The adapter must implement LetterShowListener, and a group starts at position 0 or
 * wherever a position's letter differs from the one before it. getItemOffsets adds a 20dp top gap
 * to those rows, and onDrawOver paints the letter into that gap. It does this by rendering a
 * reusable TextView into a bitmap. Both methods cast the layout manager to LinearLayoutManager and
 * do nothing while isSearching is true.
 */
package com.velrito.turnover.widget.decoration

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrito.turnover.common.extension.dip

class LetterDecoration : RecyclerView.ItemDecoration() {
    /**
     * Reused offscreen canvas, pointed at a new bitmap for each header drawn.
     */
    private val canvas = Canvas()
    private val paint = Paint()
    /**
     * Created and measured lazily on the first draw. Afterwards only its text changes, so its size
     * stays fixed to the parent width at that moment.
     */
    private var textView: TextView? = null

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        if (!isSearching) {
            val manager = parent.layoutManager as LinearLayoutManager
            if (textView == null) {
                textView = TextView(parent.context)
                textView!!.layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Placeholder content for the measure pass. It is replaced with the real letter
                // before each header is drawn.
                textView!!.text = "A"
                val textHeight = parent.context.dip(20)
                textView!!.gravity = Gravity.CENTER_VERTICAL
                // Exactly the parent's width and exactly 20dp tall, matching the top gap reserved
                // in getItemOffsets.
                textView!!.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(textHeight, View.MeasureSpec.EXACTLY))
                val measuredWidth = textView!!.measuredWidth
                textView!!.layout(0, 0, measuredWidth, textView!!.measuredHeight)
            }

            val adapter = parent.adapter
            if (adapter is LetterShowListener) {
                val childCount = parent.childCount
                for (i in 0 until childCount) {
                    val view = parent[i]
                    val position = manager.getPosition(view)

                    var showHead = position == 0

                    if (!showHead) {
                        val letter = adapter.onLetterShow(position)
                        // Compares against the previous adapter position, even if that row is not
                        // currently attached.
                        val preLetter = adapter.onLetterShow(position - 1)
                        showHead = letter != preLetter
                    }

                    if (showHead) {
                        val letter = adapter.onLetterShow(position)
                        val w = textView!!.measuredWidth
                        val h = textView!!.measuredHeight
                        // A new bitmap is allocated for every header on every draw pass.
                        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

                        canvas.setBitmap(bitmap)
                        textView!!.text = letter.toString()
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        textView!!.draw(canvas)

                        if (bitmap != null) {
                            // The header is drawn 20dp from the left, ending at the row's top
                            // edge. For example, a row at top 300px with a 60px header draws at
                            // y=240, inside the reserved gap.
                            c.drawBitmap(bitmap, 0f + view.context.dip(20f), (view.top - textView!!.measuredHeight).toFloat() + 0, paint)
                        }
                    }
                }

            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        if (!isSearching) {
            val manager = parent.layoutManager as LinearLayoutManager
            val adapter = parent.adapter
            if (adapter is LetterShowListener) {
                val position = manager.getPosition(view)
                // Uses the same header rule as onDrawOver. If the two differ, headers overlap rows
                // or gaps stay empty. For letters A, A, B, only positions 0 and 2 get the gap.
                if (position == 0) {
                    outRect.top = view.context.dip(20)
                    return
                }
                if (adapter.onLetterShow(position) != adapter.onLetterShow(position - 1)) {
                    outRect.top = view.context.dip(20)
                    return
                }
            }
        }
    }

    /**
     * Only read during later passes; setting it does not itself request a redraw or relayout.
     */
    var isSearching: Boolean = false
}
