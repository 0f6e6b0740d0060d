/*
 * A search bar view that inflates a layout holding a text field and a cancel view, styles them
 * from XML attributes and reports the search lifecycle to an OnSearchListener. One shared
 * ValueAnimator resizes the field's layout width between its full measured width and that width
 * minus animateDistance, which leaves room for the cancel view. fieldWidth and animateDistance are
 * only measured in a post callback after the first layout, so resizing calls made before then work
 * with zeros. The listener gets onSearchStart when the field shrinks, onSearch on the keyboard
 * search action or on every edit in instant mode, and onSearchStop on cancel.
 */
package com.velrito.turnover.widget.search

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.dip
import com.velrito.turnover.common.extension.hideKeyboard
import com.velrito.turnover.common.extension.showKeyboard
import com.velrito.turnover.common.extension.tint
import com.velrito.turnover.common.impl.SimpleTextWatcher
import kotlinx.android.synthetic.main.cpt_search_bar.view.*

class TurnoverSearchBar @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    // Stays null until setOnSearchListener is called, so every callback here uses a safe call.
    private var listener: OnSearchListener? = null
    // Shared by the shrink, restore and hideCancel paths, so starting it again replaces the
    // running width range.
    private val animator = ValueAnimator()
    // Zero until the posted measurement in init runs.
    private var animateDistance = 0
    private var fieldWidth = 0

    fun animateStart() {
        // A layout width of 0 starts from the measured width instead. For example, with fieldWidth
        // 300 and animateDistance 60, the field animates from 300 to 240.
        animator.setIntValues(
            field.run { if (layoutParams.width == 0) fieldWidth else layoutParams.width },
            fieldWidth - animateDistance
        )
        animator.start()
        listener?.onSearchStart()
    }

    private fun animateStop() {
        // Clearing the text first means an instant-mode watcher reports onSearch("") before
        // onSearchStop.
        field.setText(null)
        animator.setIntValues(field.layoutParams.width, fieldWidth)
        animator.start()
        field.hideKeyboard()
        listener?.onSearchStop()
    }

    init {
        // The layout is attached to this view, so the synthetic field and cancel references
        // resolve to its children.
        View.inflate(context, R.layout.cpt_search_bar, this)
        context.obtainStyledAttributes(attributeSet, R.styleable.TurnoverSearchBar, defStyleAttr, 0)
            .apply {
                val radius = getDimension(R.styleable.TurnoverSearchBar_tsb_cornerRadius, 0f)
                val isFillHeight = getBoolean(R.styleable.TurnoverSearchBar_tsb_fillHeight, false)
                val hintText = getString(R.styleable.TurnoverSearchBar_tsb_hint)
                val textColor =
                    getColor(R.styleable.TurnoverSearchBar_tsb_textColor, Color.LTGRAY)
                val hintColor = getColor(R.styleable.TurnoverSearchBar_tsb_hintColor, Color.LTGRAY)
                val tintColor =
                    getColor(R.styleable.TurnoverSearchBar_tsb_tintColor, 0xFFF5F7F7.toInt())
                val animateCancel =
                    getBoolean(R.styleable.TurnoverSearchBar_tsb_animateCancel, true)
                val defaultShowCancel =
                    getBoolean(R.styleable.TurnoverSearchBar_tsb_defaultShowCancel, false)
                val cancelColor = getColor(
                    R.styleable.TurnoverSearchBar_tsb_cancelColor,
                    ContextCompat.getColor(context, R.color.black)
                )
                val cornerRadius1 =
                    getDimension(R.styleable.TurnoverSearchBar_tsb_cornerRadius1, 0f)
                val cornerRadius2 =
                    getDimension(R.styleable.TurnoverSearchBar_tsb_cornerRadius2, 0f)
                val cornerRadius3 =
                    getDimension(R.styleable.TurnoverSearchBar_tsb_cornerRadius3, 0f)
                val cornerRadius4 =
                    getDimension(R.styleable.TurnoverSearchBar_tsb_cornerRadius4, 0f)
                recycle()
                isFocusableInTouchMode = true
                animator.duration = 200
                // Each frame writes the width into the field's existing layout params and then
                // asks for a new layout.
                animator.addUpdateListener {
                    field.layoutParams.width = it.animatedValue as Int
                    field.requestLayout()
                }
                field.setTextColor(textColor)
                field.hint = if (hintText.isNullOrEmpty()) "搜索关键字" else hintText
                field.setHintTextColor(hintColor)
                // A non-zero single radius wins. Otherwise cornerRadii is filled in the order
                // top-left, top-right, bottom-right, bottom-left, so cornerRadius4 sets
                // bottom-right and cornerRadius3 sets bottom-left. Both casts need the field
                // background to be a GradientDrawable.
                if (radius != 0f) (field.background as GradientDrawable).cornerRadius = radius
                else
                    (field.background as GradientDrawable).cornerRadii = floatArrayOf(
                        cornerRadius1,
                        cornerRadius1,
                        cornerRadius2,
                        cornerRadius2,
                        cornerRadius4,
                        cornerRadius4,
                        cornerRadius3,
                        cornerRadius3
                    )
                field.background.tint(tintColor)
                // The listener consumes only the search action. Empty text skips onSearch but
                // still hides the keyboard.
                field.setOnEditorActionListener { v, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (!v.text.isNullOrEmpty()) listener?.onSearch(v.text.toString())
                        field.hideKeyboard()
                        true
                    } else false
                }
                cancel.setTextColor(cancelColor)
                cancel.setOnClickListener {
                    // With animation off, cancel only notifies the listener and neither clears the
                    // text nor resizes the field.
                    if (animateCancel) animateStop() else listener?.onSearchStop()
                }
                // Runs after layout so the measured widths are real. For example, a 76px cancel
                // view with dip(16) = 32 gives animateDistance 44.
                post {
                    fieldWidth = field.measuredWidth
                    animateDistance = cancel.measuredWidth - context.dip(16)
                    // The focus trigger exists only in animated mode, and defaultShowCancel
                    // applies only when animation is off.
                    if (animateCancel) field.setOnFocusChangeListener { _, hasFocus ->
                        if (hasFocus) animateStart()
                    }
                    else if (defaultShowCancel) field.layoutParams?.apply {
                        width = fieldWidth - animateDistance
                        field.layoutParams = this
                    }
                }
                // Stretch the field to the bar's height minus its margins and the bar's padding
                if (isFillHeight) post {
                    field.layoutParams.apply {
                        height =
                            this@TurnoverSearchBar.height - ((field.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) - paddingBottom - ((field.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - paddingTop
                        field.layoutParams = this
                    }
                }
        }
    }

    // Returns the field's live Editable, so changes made through it edit the field.
    val text: Editable
        get() = this.field.text

    // Shrinks the field at once, with no animation and no listener callback.
    fun showCancel() {
        field.layoutParams?.apply {
            width = fieldWidth - animateDistance
            field.layoutParams = this
        }
        field.requestLayout()
    }

    // Restores the full width like animateStop, but it keeps the text and fires no callback.
    fun hideCancel() {
        animator.setIntValues(field.layoutParams.width, fieldWidth)
        animator.start()
        field.hideKeyboard()
    }

    fun showKeyboard() = field.showKeyboard()

    // Each call with instant set adds another text watcher, so repeated calls report every edit
    // more than once.
    fun setOnSearchListener(listener: OnSearchListener, instant: Boolean = false) {
        this.listener = listener
        if (instant) field.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is reported as an empty string.
                listener.onSearch(s?.toString().orEmpty())
            }
        })
    }

    // Hides the keyboard, clears the text, animates the field back to full width and fires
    // onSearchStop.
    fun quit() {
        field.hideKeyboard()
        animateStop()
    }

    // Receives search callbacks from the bar. onSearch may fire with an empty string in instant
    // mode, but never does from the keyboard action.
    interface OnSearchListener {

        fun onSearchStart()

        fun onSearch(keywords: String)

        fun onSearchStop()
    }
}
