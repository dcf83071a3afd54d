/*
 * A chapter row in a book's detail list, showing one line of text followed by a chevron. It has no
 * model field.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.R

/**
 * 作品章节行视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalBooksShowChapterCell(context: Context) : Cell(context) {
    /**
     * Exposed so that callers set the chapter text directly.
     */
    internal val textView = TextView(context)

    init {
        // 初始化视图
        setPadding(dp(16), dp(10), dp(8), dp(10))
        // Weight 1 lets the text fill the row so the chevron sits at the far end.
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        textView.textSize = 17f
        textView.setTextColor(color.label)
        addView(textView)
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_baseline_chevron_right_24) })
    }
}
