/*
 * The base row for the app's lists. It is a horizontal, vertically centred layout with full width,
 * a 44dp minimum height, a system background and 16/10dp padding, all of which subclasses may
 * override after it runs.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

open class Cell(context: Context): BaseLinearLayout(context) {
    init {
        // This is enabled here so that subclasses only need to set an outlineProvider to get
        // rounded clipping.
        setClipToOutline(true)
        setGravity(Gravity.CENTER_VERTICAL)
        setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        setMinimumHeight(dp(44))

        setBackgroundColor(color.systemBackground)

        setPadding(dp(16), dp(10), dp(16), dp(10))
    }
}
