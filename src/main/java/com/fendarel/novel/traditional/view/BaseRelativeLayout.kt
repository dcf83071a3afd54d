/*
 * A RelativeLayout counterpart of BaseLinearLayout, with the same palette and dp helpers plus an
 * `Int.dp` extension property.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.util.TypedValue
import android.widget.RelativeLayout
import com.fendarel.novel.traditional.activity.BaseActivity

open class BaseRelativeLayout(context: Context): RelativeLayout(context) {
    val color: BaseActivity.Colors
        get() = (context as BaseActivity).color

    internal fun dp(value: Double): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }
    internal fun dp(value: Int): Int {
        return dp(value.toDouble())
    }
    /**
     * This lets subclasses write `16.dp`, which calls dp(Int). At density 2.0 that gives 32.
     */
    internal val Int.dp: Int
        get() = dp(this)
}
