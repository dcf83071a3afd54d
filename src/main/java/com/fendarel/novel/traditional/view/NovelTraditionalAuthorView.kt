/*
 * Stacks an author's photo above the author's name, both centered horizontally, and fills them
 * from the author set on it. The parent author row sets this property.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor

/**
 * 名家头像与名称视图，纵向排列
 *
 * @param context 视图上下文
 */
class NovelTraditionalAuthorView(context: Context) : BaseLinearLayout(context) {
    /**
     * Any assignment, including null, refreshes the photo and the name at once.
     */
    internal var author: NovelTraditionalAuthor? = null
        set(value) {
            field = value
            didSetAuthor()
        }
    private val photoView = ImageView(context)
    private val nameView = TextView(context)

    init {
        // 初始化视图
        gravity = Gravity.CENTER_HORIZONTAL
        // AuthorCell sets its own layout params after it creates this view, so these apply only
        // where no parent replaces them.
        layoutParams = LinearLayout.LayoutParams(dp(110), LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        photoView.cornerRadius = dp(5)
        photoView.layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply {
            bottomMargin = dp(10)
        }
        // The fill color behind the 40×40 photo, seen wherever no image covers it.
        photoView.setBackgroundColor(color.quaternarySystemFill)
        addView(photoView)
        nameView.setTextColor(color.label)
        nameView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        nameView.textSize = 17f
        addView(nameView)
    }

    /**
     * 设置名家实例后，重新显示内容
     */
    private fun didSetAuthor() {
        // Uses the small photo size. A null author or photo passes a null URL.
        photoView.setImageWithUrl(author?.photo?.small?.url)
        nameView.text = author?.name
    }
}
