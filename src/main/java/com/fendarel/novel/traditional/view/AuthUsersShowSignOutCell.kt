/*
 * Builds a centred, rounded, grouped-style row that shows a single red label. Its margins, outline
 * and background replace the defaults from Cell's init, and the label text is fixed here.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView

class AuthUsersShowSignOutCell(context: Context): Cell(context) {
    init {
        // This overrides Cell's CENTER_VERTICAL, so the lone label is centred both ways.
        setGravity(Gravity.CENTER)

        var layoutParams = LinearLayout.LayoutParams(layoutParams)
        layoutParams.setMargins(dp(16), dp(35), dp(16), dp(35))
        setLayoutParams(layoutParams)

        // The outline is rebuilt from the view's current size on each request, so the 10dp corners
        // follow any resize. It only clips because Cell turned on clipToOutline, and a null view
        // gives a zero-size rectangle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view?.width ?: 0,
                    view?.height ?: 0,
                    dp(10).toFloat()
                )
            }
        }

        setBackgroundColor(color.secondarySystemGroupedBackground)

        var textView = TextView(context)
        textView.setTextColor(color.systemRed)
        textView.text = "登出"
        textView.setTextSize(17.0f)
        addView(textView)
    }

}
