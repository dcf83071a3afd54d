/*
 * Gives a plain bar the same 49.dp height and background color as the tab bar, with a one-pixel
 * shadow line pinned to its top edge and no other children.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

internal class Toolbar(context: Context): BaseRelativeLayout(context) {
    init {
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 49.dp)
        setBackgroundColor(color.navigationBarBackground)

        View(context).apply {
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) }
            setBackgroundColor(color.navigationBarShadow)
            addView(this)
        }
    }
}
