/*
 * A centered title cell with large 25 text, meant for the chapter name at the head of the reading
 * view.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.TextView

/**
 * 章节名称视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalChaptersShowNameCell(context: Context) : Cell(context) {
    internal val textView = TextView(context)

    init {
        // 初始化视图
        setPadding(dp(18), dp(8), dp(18), dp(8))
        // Adds 15 pixels of extra space between lines and keeps the multiplier at 1, so long names
        // wrap with more room.
        textView.setLineSpacing(15f, 1f)
        textView.setTextColor(color.label)
        textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        textView.textSize = 25f
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
}
