package com.velrito.turnover.widget

import android.content.Context
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.util.AttributeSet
import com.velrito.turnover.common.extension.setClickSpan
import com.velrito.turnover.common.util.EmojiSpan

/**
 * A text that folds to a few lines, ending in an ellipsis and an optional "expand" hint, and
 * unfolds to the full text with an optional "shrink" hint. Both hints toggle the state when
 * clicked (with a link movement method set). Emoji codes show as their images.
 */
class ExpandableTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : RichTextView(context, attrs, defStyleAttr) {

    companion object {
        const val STATE_SHRINK = 0
        const val STATE_EXPAND = 1
        private const val MAX_LINES_ON_SHRINK = 3
    }

    var expandState = STATE_SHRINK
        private set

    // True when the full text needs more lines than the folded state shows.
    var toggleAvailable = false
        private set

    private var origin: CharSequence = ""
    private var layoutWidth = 0
    private var showEllipsisHint = true
    private var toExpandHint = ""
    private var showShrinkHint = true
    private val toShrinkHint = "收起"

    fun isShowToEllipsisHint(show: Boolean) {
        showEllipsisHint = show
    }

    fun setToExpandHint(hint: String) {
        toExpandHint = hint
    }

    fun isShowToShrinkHint(show: Boolean) {
        showShrinkHint = show
    }

    /**
     * Shows text folded or unfolded for a view of the given width. With no width yet the text is
     * shown whole.
     */
    fun updateForRecyclerView(text: CharSequence, width: Int, state: Int) {
        // Emoji are drawn before the fold is measured, so the layout sees their images.
        origin = render(text)
        layoutWidth = width
        expandState = state
        render()
    }

    fun toggle() {
        expandState = if (expandState == STATE_SHRINK) STATE_EXPAND else STATE_SHRINK
        render()
    }

    // Texts built from origin keep its emoji spans and are not rendered again.
    override fun render(text: CharSequence): CharSequence =
        if (text is Spanned && text.getSpans(0, text.length, EmojiSpan::class.java).isNotEmpty()) text else super.render(text)

    private fun hint(text: String): CharSequence =
        SpannableString(text).apply { if (text.isNotEmpty()) setClickSpan(linkTextColors.defaultColor) { toggle() } }

    @Suppress("DEPRECATION")
    private fun render() {
        val width = layoutWidth - compoundPaddingLeft - compoundPaddingRight
        val layout = if (width > 0) StaticLayout(origin, paint, width, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding) else null
        toggleAvailable = layout != null && layout.lineCount > MAX_LINES_ON_SHRINK
        if (layout == null || !toggleAvailable) {
            text = origin
            return
        }
        if (expandState == STATE_EXPAND) {
            text = SpannableStringBuilder(origin).apply { if (showShrinkHint) append(hint(toShrinkHint)) }
            return
        }
        val suffix = SpannableStringBuilder().apply {
            if (showEllipsisHint) append("…")
            append(hint(toExpandHint))
        }
        // The last folded line is cut back until the suffix fits behind it.
        val lineStart = layout.getLineStart(MAX_LINES_ON_SHRINK - 1)
        var end = layout.getLineEnd(MAX_LINES_ON_SHRINK - 1)
        val suffixWidth = paint.measureText(suffix, 0, suffix.length)
        while (end > lineStart && (origin[end - 1] == '\n' || paint.measureText(origin, lineStart, end) + suffixWidth > width)) end--
        text = SpannableStringBuilder(origin.subSequence(0, end)).append(suffix)
    }
}
