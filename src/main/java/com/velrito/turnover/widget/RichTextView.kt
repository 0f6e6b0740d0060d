package com.velrito.turnover.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.velrito.turnover.common.util.EmojiParser

/**
 * A TextView that shows the app's emoji codes in its text as their images.
 */
open class RichTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(if (text.isNullOrEmpty()) text else render(text), type)
    }

    protected open fun render(text: CharSequence): CharSequence = EmojiParser.replace(text, this)
}
