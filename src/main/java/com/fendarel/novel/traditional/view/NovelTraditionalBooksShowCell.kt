/*
 * Book detail header: the book's cover on the left and its description beside it, both filled from
 * book. It mirrors the author detail cell but uses a taller cover.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.model.NovelTraditionalBook

/**
 * 作品详情视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalBooksShowCell(context: Context) : Cell(context) {
    /**
     * Each assignment rewrites the description and reloads the cover. Null clears the text.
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
        gravity = Gravity.TOP
        coverView.layoutParams = LinearLayout.LayoutParams(dp(80), dp(120)).apply {
            rightMargin = dp(15)
        }
        coverView.setBackgroundColor(color.quaternarySystemFill)
        addView(coverView)
        // The description is limited to six lines and ends with an ellipsis when cut.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.maxLines = 6
        textView.textSize = 17f
        textView.setTextColor(color.label)
        addView(textView)
    }

    /**
     * 设置新的作品实例后，重新显示内容
     */
    private fun didSetBook() {
        textView.text = book?.detail
        // Uses the medium cover size, not the small one used in the book rows.
        coverView.setImageWithUrl(book?.cover?.medium?.url)
    }
}
