/*
 * Replaces custom emoji text codes in a CharSequence with square drawable spans sized to a
 * TextView's font. The codes come from a string-array resource and are paired by index with a
 * drawable ID list. On first use, a lazily built alternation regex is compiled to find the codes,
 * and a lazily built map is created to resolve each matched code to its drawable. The input is
 * copied into a SpannableStringBuilder, and spans are laid over the matched ranges without
 * changing any characters.
 */
package com.velrito.turnover.common.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrito.turnover.R
import com.velrito.turnover.common.extension.appContext
import java.util.regex.Pattern

object EmojiParser {

    /**
     * This must be lazy because patternTexts is declared further down; an eager initializer would
     * run before patternTexts is set and read null.
     */
    private val pattern: Pattern by lazy {
        val regex = StringBuilder(patternTexts.size * 3)
        regex.append('(')
        // Pattern.quote makes each code match literally even if it contains regex metacharacters.
        // For codes "[a]" and "[b]" the result is (\Q[a]\E|\Q[b]\E). At any one position, the
        // earlier alternative in the array wins.
        for (s in patternTexts) regex.append(Pattern.quote(s)).append('|')
        // Swaps the trailing '|' left by the loop for the closing parenthesis.
        regex.replace(regex.length - 1, regex.length, ")")
        Pattern.compile(regex.toString())
    }

    private val resIdsMap: Map<String, Int> by lazy {
        // The two lists are paired by position, so a size mismatch fails on the first replace call
        // rather than mapping codes to the wrong images.
        if (DEFAULT_EMOJI_IDS.size != patternTexts.size)
            throw IllegalStateException("resource ID/text mismatch")
        val map = HashMap<String, Int>(patternTexts.size)
        for (i in patternTexts.indices) {
            map[patternTexts[i]] = DEFAULT_EMOJI_IDS[i]
        }
        map
    }

    /**
     * Matches whose drawable cannot be loaded stay as plain text. Because the builder holds the
     * same characters as text, the matcher's offsets apply to it unchanged.
     */
    fun replace(text: CharSequence, textView: TextView): CharSequence {
        val spannableStringBuilder = SpannableStringBuilder(text)
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val key = matcher.group()
            val resId = resIdsMap[key]
            if (resId != null) {
                val d = ContextCompat.getDrawable(textView.context, resId)
                if (d != null) {
                    val fm = textView.paint.fontMetrics
                    // The side length is the font's full line height plus 8 pixels, truncated to
                    // an integer. For example, top -30.5 and bottom 8 give 46.5, so the drawable
                    // is 46 by 46.
                    val dimen = (fm.bottom - fm.top + 8).toInt()
                    d.setBounds(0, 0, dimen, dimen)
                    // With SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at either edge of the
                    // code is not pulled into the image span.
                    spannableStringBuilder.setSpan(
                        EmojiSpan(d, DynamicDrawableSpan.ALIGN_CENTER),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        return spannableStringBuilder
    }

    /**
     * This is read once, from the application context, when the object is initialized.
     */
    private val patternTexts = appContext.resources.getStringArray(R.array.emoji_custom)

    /**
     * The order must match the emoji_custom string array entry for entry.
     */
    private val DEFAULT_EMOJI_IDS = intArrayOf(
        R.drawable.ic_png_1, R.drawable.ic_png_2, R.drawable.ic_png_3, R.drawable.ic_png_4, R.drawable.ic_png_5,
        R.drawable.ic_png_6, R.drawable.ic_png_7, R.drawable.ic_png_8, R.drawable.ic_png_9, R.drawable.ic_png_10,
        R.drawable.ic_png_11, R.drawable.ic_png_12, R.drawable.ic_png_13, R.drawable.ic_png_14, R.drawable.ic_png_15,
        R.drawable.ic_png_16, R.drawable.ic_png_17, R.drawable.ic_png_18, R.drawable.ic_png_19, R.drawable.ic_png_20,
        R.drawable.ic_png_21, R.drawable.ic_png_22, R.drawable.ic_png_23, R.drawable.ic_png_24, R.drawable.ic_png_25,
        R.drawable.ic_png_26, R.drawable.ic_png_27, R.drawable.ic_png_28, R.drawable.ic_png_29, R.drawable.ic_png_30,
        R.drawable.ic_png_31, R.drawable.ic_png_32, R.drawable.ic_png_33, R.drawable.ic_png_34, R.drawable.ic_png_35,
        R.drawable.ic_png_36, R.drawable.ic_png_37, R.drawable.ic_png_38, R.drawable.ic_png_39, R.drawable.ic_png_40,
        R.drawable.ic_png_41, R.drawable.ic_png_42, R.drawable.ic_png_43, R.drawable.ic_png1_1, R.drawable.ic_png1_2,
        R.drawable.ic_png1_3, R.drawable.ic_png1_4, R.drawable.ic_png1_5, R.drawable.ic_png1_6, R.drawable.ic_png1_7,
        R.drawable.ic_png1_8, R.drawable.ic_png1_9, R.drawable.ic_png1_10, R.drawable.ic_png1_11, R.drawable.ic_png1_12,
        R.drawable.ic_png1_13, R.drawable.ic_png1_14, R.drawable.ic_png1_15, R.drawable.ic_png1_16,
        R.drawable.ic_png1_17, R.drawable.ic_png1_18, R.drawable.ic_png1_19, R.drawable.ic_png1_20,
        R.drawable.ic_png1_21, R.drawable.ic_png1_22, R.drawable.ic_png1_23, R.drawable.ic_png1_24,
        R.drawable.ic_png1_25, R.drawable.ic_png1_26, R.drawable.ic_png1_27, R.drawable.ic_png1_28,
        R.drawable.ic_png1_29, R.drawable.ic_png1_30, R.drawable.ic_png1_31, R.drawable.ic_png1_32,
        R.drawable.ic_png1_33, R.drawable.ic_png1_34
    )

}
