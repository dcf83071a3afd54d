/*
 * Builds a transparent section header holding a single bold, secondary-coloured 15sp label.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.widget.LinearLayout
import android.widget.TextView

class HeaderView(context: Context): BaseLinearLayout(context) {
    internal val textView: TextView = TextView(context)
    init {
        setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        setBackgroundColor(Color.TRANSPARENT)

        // The 23dp top and 3dp bottom padding keep the title close to the content below it.
        setPadding(dp(16), dp(23), dp(16), dp(3))

        // OR-ing keeps the existing paint flags and only adds synthetic bold.
        textView.paintFlags = textView.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        textView.setTextColor(color.secondaryLabel)
        textView.setTextSize(15.0f)
        addView(textView)
    }
}
