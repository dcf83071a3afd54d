package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.text.LineBreaker
import android.os.Build
import android.widget.TextView

/**
 * 正文段落视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalChaptersShowParagraphCell(context: Context) : Cell(context) {
    internal val textView = TextView(context)

    init {
        // 初始化视图
        setPadding(dp(18), dp(6), dp(18), dp(6))
        // Inter-word justification from API 29 (Q); older devices keep the default left alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
        }
        // Adds 12px of extra space per line, with the normal 1x spacing multiplier.
        textView.setLineSpacing(12f, 1f)
        textView.setTextColor(color.label)
        textView.textSize = 20f
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }
}
