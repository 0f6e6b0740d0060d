/*
 * Text view that turns each URLSpan in its text into a click handler. tel: links open the dialer,
 * mailto: links open a mail composer, and any other URL opens in WebActivity. Every constructor
 * installs a text watcher that reruns setSpanClick when the text changes. onTouchEvent fires the
 * click itself by finding the ClickableSpan under the finger at UP, and only when UP comes less
 * than 500 ms after DOWN.
 */
package com.velrito.turnover.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.velrito.turnover.common.impl.SimpleTextWatcher
import com.velrito.turnover.ui.webview.WebActivity

/**
 * The three constructors share the same body: each registers its own watcher and sets the link
 * color, so a change to one must be copied to the others.
 */
class AutoLinkTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The comparison is by plain string, so the setText inside setSpanClick, which
                // keeps the same characters and only adds spans, does not start another pass.
                if (s.toString() != content.toString()) {
                    setSpanClick(text)
                }
            }
        })

        setLinkTextColor(Color.parseColor("#2E86C4"))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() != content.toString()) {
                    setSpanClick(text)
                }
            }
        })

        setLinkTextColor(Color.parseColor("#2E86C4"))
    }

    constructor(context: Context) : super(context) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() != content.toString()) {
                    setSpanClick(text)
                }
            }
        })

        setLinkTextColor(Color.parseColor("#2E86C4"))
    }

    /**
     * Time of the last DOWN, read at UP to tell a tap from a long press.
     */
    private var downTime = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                val spannableString = SpannableString(text)
                // Spans are looked up at the character under the touch.
                val offset = getOffsetForPosition(event.x, event.y)
                val spans = spannableString.getSpans(offset, offset, ClickableSpan::class.java)
                // A DOWN on a span is passed to the base class and consumed. A DOWN elsewhere
                // falls through to the base class call at the end.
                if (spans.isNotEmpty()) {
                    super.onTouchEvent(event)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                // For example, DOWN at 1000 ms and UP at 1300 ms gives 300, which is under 500, so
                // the span fires. UP at 1600 ms gives 600, and the event is consumed with no
                // click. A quick UP away from any span falls through to the base class.
                if (System.currentTimeMillis() - downTime < 500) {
                    val spannableString = SpannableString(text)
                    val offset = getOffsetForPosition(event.x, event.y)
                    val spans = spannableString.getSpans(offset, offset, ClickableSpan::class.java)
                    if (spans.isNotEmpty()) {
                        // Only the first span under the touch is invoked, and the base
                        // class never sees this UP.
                        spans[0].onClick(this)
                        return true
                    }
                } else {
                    return true
                }
            }
            // CANCEL goes to the base class. Any other action, such as MOVE, is consumed here
            // without reaching it.
            MotionEvent.ACTION_CANCEL -> return super.onTouchEvent(event)
            else -> return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Adds a ClickableSpan over the same range and with the same flags as the given URLSpan, and
     * leaves the URLSpan in place.
     */
    private fun setLinkClickable(clickableHtmlBuilder: SpannableStringBuilder, urlSpan: URLSpan) {
        val start = clickableHtmlBuilder.getSpanStart(urlSpan)
        val end = clickableHtmlBuilder.getSpanEnd(urlSpan)
        val flags = clickableHtmlBuilder.getSpanFlags(urlSpan)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                var url = urlSpan.url
                Log.e("devtag", "onClick")

                if (url.startsWith("tel:")) {
                    // FLAG_ACTIVITY_NEW_TASK lets the view's context start the activity even when
                    // that context is not an Activity. ACTION_DIAL only opens the dialer with the
                    // number filled in.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else if (url.startsWith("mailto:")) {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else {
                    // For URLs that start with this one prefix, the scheme is kept and "t." is put
                    // in front of the rest before the page opens.
                    if (url.startsWith("http://zijieimg.com")) {
                        val body = url.substring("http://".length)
                        url = "http://t.$body"
                    }

                    WebActivity.launch(context, url)
                }
            }
        }
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags)
    }

    /**
     * Copies the text into a builder, wraps every URLSpan found over its full length, and sets the
     * result. Text without URLSpans is set back with no spans added.
     */
    fun setSpanClick(text: CharSequence) {
        val spannable = SpannableStringBuilder(text)
        val spans = spannable.getSpans(0, text.length, URLSpan::class.java)
        for (span in spans) {
            setLinkClickable(spannable, span)
        }
        setText(spannable)
    }
}
