/*
 * A book list row: a cover, the book name and a trailing chevron. Assigning book fills the name
 * and the cover. Padding and sizes match the author row, so both rows line up in the lists.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.NovelTraditionalBook

/**
 * 作品列表行视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalBookCell(context: Context) : Cell(context) {
    /**
     * Each assignment, including null, rewrites the name and reloads the cover at once.
     */
    internal var book: NovelTraditionalBook? = null
        set(value) {
            field = value
            didSetBook()
        }
    private val coverView = ImageView(context)
    private val textView = TextView(context)

    init {
        // 初始化视图
        setPadding(dp(16), dp(10), dp(8), dp(10))
        // The cover is 40 wide by 60 tall, a portrait shape, with a 15 gap before the name.
        coverView.layoutParams = LinearLayout.LayoutParams(dp(40), dp(60)).apply {
            rightMargin = dp(15)
        }
        coverView.setBackgroundColor(color.quaternarySystemFill)
        addView(coverView)
        // Weight 1 makes the name take the space left over, which pushes the chevron to the end of
        // the row.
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

    /**
     * 设置新的作品实例后，重新显示内容
     */
    private fun didSetBook() {
        textView.text = book?.name
        // Uses the small cover size; a null book or cover passes a null URL.
        coverView.setImageWithUrl(book?.cover?.small?.url)
    }
}
