/*
 * Builds a list row that shows a text label with a tinted check icon after it. Both views are
 * added in order to the horizontal Cell, and only their look is set up here.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.content.res.ColorStateList
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.R

class AuthCountriesIndexCell(context: Context): Cell(context) {
    internal var checkmark = ImageView(context)
    internal var textView = TextView(context)
    init {
        // Weight 1 lets the label take all the width the checkmark leaves over, which pushes the
        // icon to the trailing edge of the row.
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        textView.setTextColor(color.label)
        textView.setTextSize(17.0f)
        addView(textView)
        checkmark.setImageResource(R.drawable.ic_baseline_check_24)
        checkmark.setImageTintList(ColorStateList.valueOf(color.tint))
        addView(checkmark)
    }
}
