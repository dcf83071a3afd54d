/*
 * A LinearLayout base that gives subclasses the host activity's colour palette and a dp-to-pixel
 * helper.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import com.fendarel.novel.traditional.activity.BaseActivity

open class BaseLinearLayout(context: Context): LinearLayout(context) {
    /**
     * The context is cast on every access, so hosting this view in something other than a
     * BaseActivity throws ClassCastException.
     */
    val color: BaseActivity.Colors
        get() = (context as BaseActivity).color

    internal fun dp(value: Double): Int {
        // The result is truncated, so at density 1.5, dp(15) = 22.5 becomes 22.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }
    internal fun dp(value: Int): Int {
        return dp(value.toDouble())
    }
}
