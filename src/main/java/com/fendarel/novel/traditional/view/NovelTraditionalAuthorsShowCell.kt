/*
 * Author detail header: the author's photo on the left and the descriptive text beside it, both
 * filled from author. This is the larger, detail-page form of the photo shown in the author row.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor

/**
 * 名家详情视图
 *
 * @param context 视图上下文
 */
class NovelTraditionalAuthorsShowCell(context: Context) : Cell(context) {
    /**
     * Each assignment rewrites the detail text and reloads the photo. Null clears the text.
     */
    internal var author: NovelTraditionalAuthor? = null
        set(value) {
            field = value
            didSetAuthor()
        }
    private val photoView = ImageView(context)
    private val textView = TextView(context)

    init {
        // 初始化视图
        gravity = Gravity.TOP
        photoView.cornerRadius = dp(5)
        photoView.layoutParams = LinearLayout.LayoutParams(dp(80), dp(80)).apply {
            rightMargin = dp(15)
        }
        photoView.setBackgroundColor(color.quaternarySystemFill)
        addView(photoView)
        // Detail text longer than six lines is cut off and ends with an ellipsis.
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.maxLines = 6
        textView.textSize = 17f
        textView.setTextColor(color.label)
        addView(textView)
    }

    /**
     * 设置新的名家实例后，重新显示内容
     */
    private fun didSetAuthor() {
        textView.text = author?.detail
        // Uses the medium photo size, not the small one used in the list rows.
        photoView.setImageWithUrl(author?.photo?.medium?.url)
    }
}
