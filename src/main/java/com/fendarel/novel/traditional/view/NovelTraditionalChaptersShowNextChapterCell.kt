/*
 * A single centered text cell with wide vertical padding that stands at the end of a chapter for
 * moving on to the next one.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.TextView

/**
 * 下一章内容视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalChaptersShowNextChapterCell(context: Context) : Cell(context) {
    internal val textView = TextView(context)

    init {
        // 初始化视图
        setPadding(dp(16), dp(20), dp(16), dp(20))
        // Uses the tint color instead of the label color that the other text cells use.
        textView.setTextColor(color.tint)
        textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        textView.textSize = 17f
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
}
