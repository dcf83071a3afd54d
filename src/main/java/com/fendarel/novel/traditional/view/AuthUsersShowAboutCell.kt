/*
 * Builds a grouped-style row with a label and a trailing chevron. It replaces the margins,
 * background and padding that Cell's init already set.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.R

class AuthUsersShowAboutCell(context: Context): Cell(context) {
    internal val textView: TextView = TextView(context)

    init {
        // This copies the width and height that Cell set, adds 16dp side margins, and then
        // reassigns the params, because changing the copy alone would have no effect.
        var layoutParams = LinearLayout.LayoutParams(layoutParams)
        layoutParams.setMargins(dp(16), dp(0), dp(16), dp(0))
        setLayoutParams(layoutParams)

        setBackgroundColor(color.secondarySystemGroupedBackground)

        // This replaces Cell's padding with an 8dp end inset instead of 16dp, so the chevron sits
        // closer to the edge.
        setPadding(dp(16), dp(10), dp(8), dp(10))

        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        textView.setTextColor(color.label)
        textView.setTextSize(17.0f)
        addView(textView)

        var accessoryIndicator = ImageView(context)
        accessoryIndicator.setImageResource(R.drawable.ic_baseline_chevron_right_24)
        addView(accessoryIndicator)
    }
}
