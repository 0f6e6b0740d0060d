/*
 * Provides a search input row whose text field narrows to reveal a cancel button and widens again
 * to hide it, reporting searches through OnSearchListener. The init block reads styled attributes
 * and wires up the field and the cancel button. After the first layout pass it records the field's
 * full width and the shrink distance, which every later width change uses. One ValueAnimator
 * drives all width changes by writing its current value into the field's layout width, so
 * animateStart, animateStop and hideCancel share it. Events that happen before setOnSearchListener
 * is called reach no listener.
 */
package com.velrito.turnover.widget.search

import android.animation.ValueAnimator
import android.content.Context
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

class SearchBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {
    private var listener: OnSearchListener? = null
    // Shared by the show and hide transitions; each caller sets a new int range before starting
    // it.
    private val animator = ValueAnimator()

    // Full field width, measured after the first layout; it is still 0 until that posted block
    // runs.
    @JvmField var fieldWidth = 0
    // How far the field narrows to uncover the cancel button: the cancel width minus dip(16). For
    // example, a cancel width of 200 with dip(16) of 48 gives 152.
    @JvmField var animateDistance = 0

    init {
        animator.duration = 200L
        inflate(context, R.layout.cpt_search_bar, this)

        val array = context.obtainStyledAttributes(attrs, R.styleable.SearchBar, defStyleAttr, 0)

        val cornerRadius = array.getDimension(8, context.dip(30).toFloat())
        val fillHeight = array.getBoolean(0, false)
        val hint = array.getString(6)
        val textColor = array.getColor(3, 0xFFCCCCCC.toInt())
        val hintColor = array.getColor(7, 0xFFCCCCCC.toInt())
        val tintColor = array.getColor(5, 0xFFF5F7F7.toInt())
        val animateCancel = array.getBoolean(1, true)
        val defaultShowCancel = array.getBoolean(4, false)
        val cancelColor = array.getColor(2, ContextCompat.getColor(context, R.color.black))

        array.recycle()

        isFocusableInTouchMode = true

        animator.addUpdateListener {
            // Each frame writes the interpolated width into the existing params. requestLayout is
            // needed because changing the params in place does not start a new layout pass.
            field.layoutParams.width = it.animatedValue as Int
            field.requestLayout()
        }

        field.setTextColor(textColor)
        field.hint = if (hint.isNullOrEmpty()) "搜索关键字" else hint
        field.setHintTextColor(hintColor)
        field.background.tint(tintColor)
        (field.background as GradientDrawable).cornerRadius = cornerRadius

        field.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Empty text is not reported, but the keyboard still hides and the action is still
                // consumed.
                if (view.text?.isNotEmpty() == true)
                    listener?.onSearch(view.text.toString())
                field.hideKeyboard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        cancel.setTextColor(cancelColor)
        cancel.setOnClickListener {
            // With animation off, cancel only notifies the listener; the field's width and text
            // stay unchanged.
            if (animateCancel)
                animateStop()
            else
                listener?.onSearchStop()
        }

        // Measure sizes once the layout has been laid out
        post {
            fieldWidth = field.measuredWidth
            animateDistance = cancel.measuredWidth - context.dip(16)
            if (animateCancel) {
                // Gaining focus starts the shrink. Losing focus does nothing; the field widens
                // again only through cancel, quit or hideCancel.
                field.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus)
                        animateStart()
                }
            } else if (defaultShowCancel) field.run {
                layoutParams?.apply {
                    width = fieldWidth - animateDistance
                    field.layoutParams = this
                }
            }
        }

        if (fillHeight)
            post {
                field.layoutParams = field.layoutParams.apply {
                    // Worked example: bar height 120, margins 8 + 8 and padding 4 + 4 give a height of
                    // 88.
                    height = this@SearchBar.height - ((field.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) -
                            paddingBottom - ((field.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) - paddingTop
                }
            }
    }

    // The field's live Editable, so edits made through it change the field directly.
    val text: Editable get() = this.field.text

    fun showKeyboard() {
        field.showKeyboard()
    }

    fun setOnSearchListener(listener: OnSearchListener, instant: Boolean = false) {
        this.listener = listener
        if (instant)
            // Instant mode reports every text change, including the empty text left after
            // animateStop clears the field.
            field.addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    listener.onSearch(s?.toString() ?: "")
                }
            })
    }

    fun quit() {
        field.hideKeyboard()
        animateStop()
    }

    fun animateStart() {
        // A layout width of 0 is treated as the full measured width, so the animation starts from
        // the visible size.
        animator.setIntValues(
                if (field.layoutParams.width == 0) fieldWidth else field.layoutParams.width,
                fieldWidth - animateDistance
        )
        animator.start()
        // onSearchStart fires when the animation begins, not when it finishes.
        listener?.onSearchStart()
    }

    fun showCancel() {
        field.apply {
            layoutParams?.apply {
                // Sets the narrowed width at once, with no animation and no listener callback.
                width = fieldWidth - animateDistance
                field.layoutParams = this
            }
        }
        field.requestLayout()
    }

    private fun animateStop() {
        // The text is cleared first, so an instant-mode watcher receives an empty string before
        // onSearchStop is called.
        field.setText(null)
        animator.setIntValues(
                field.layoutParams.width,
                fieldWidth
        )
        animator.start()
        field.hideKeyboard()
        listener?.onSearchStop()
    }

    // Widens the field like animateStop, but keeps the text and does not notify the listener.
    fun hideCancel() {
        animator.setIntValues(
                field.layoutParams.width,
                fieldWidth
        )
        animator.start()
        field.hideKeyboard()
    }

    interface OnSearchListener {
        fun onSearch(keywords: String)
        fun onSearchStart()
        fun onSearchStop()
    }
}
