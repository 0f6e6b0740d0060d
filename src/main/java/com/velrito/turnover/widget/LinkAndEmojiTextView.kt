package com.velrito.turnover.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import com.velrito.turnover.ui.webview.WebActivity

/**
 * Shows emoji as images and makes every web link in the text open in WebActivity.
 */
class LinkAndEmojiTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : RichTextView(context, attrs, defStyleAttr) {

    init {
        movementMethod = MyLinkMovementMethod.INSTANCE
        // Taps and long presses that hit no link go to the bubble that holds this view.
        isClickable = false
        isLongClickable = false
    }

    override fun render(text: CharSequence): CharSequence {
        val builder = SpannableStringBuilder(super.render(text))
        val matcher = Patterns.WEB_URL.matcher(builder)
        while (matcher.find()) {
            val url = matcher.group()
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebActivity.launch(widget.context, url)
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
}
