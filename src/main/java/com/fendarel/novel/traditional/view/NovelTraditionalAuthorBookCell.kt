/*
 * Builds a borderless text button that shows a book's name in the tint colour. Assigning `book`
 * updates the label, and its own dp helper sets a small bottom padding.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.NovelTraditionalBook

class NovelTraditionalAuthorBookCell(context: Context): AppCompatButton(context) {
    internal var book: NovelTraditionalBook? = null
        set(value) {
            field = value
            didSetBook()
        }

    init {
        // Both minimums are cleared because a Button has default minimum sizes that would
        // otherwise keep it taller than its text.
        setMinHeight(0)
        setMinimumHeight(0)
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(0, 0, 0, dp(5))
        setTextColor(ContextCompat.getColor(context, R.color.tint))
        setTextAlignment(TEXT_ALIGNMENT_TEXT_START)
        setTextSize(15.0f)
    }

    private fun didSetBook() {
        // A null book or name leaves the button with no text.
        text = book?.name
    }

    /**
     * This class extends AppCompatButton rather than the base layouts, so it carries its own copy
     * of the dp conversion, which truncates the same way.
     */
    internal fun dp(value: Double): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }
    internal fun dp(value: Int): Int {
        return dp(value.toDouble())
    }
}
