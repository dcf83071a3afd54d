/*
 * Builds a fixed-height top bar with a back button, a centred single-line title and a one-pixel
 * bottom shadow line. Three properties drive it: `hidesBackButton`, `isTranslucent` and `title`.
 * Each setter updates its child views right away. Tapping back asks the host BaseActivity to
 * handle a back press.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.activity.BaseActivity

class NavigationBar(context: Context): BaseRelativeLayout(context) {
    private var backButton = MaterialButton(context)
    private var shadowView = View(context)
    private var titleTextView= TextView(context)

    /**
     * Setting this to true removes the button from layout; it does not just make it invisible.
     */
    internal var hidesBackButton: Boolean = false
        set(value) {
            field = value
            didSetHidesBackButton()
        }

    /**
     * When true, the bar's background becomes transparent and the shadow is hidden; when false,
     * both are restored.
     */
    internal var isTranslucent: Boolean = false
        set(value) {
            field = value
            didSetTranslucent()
        }

    internal var title: String? = null
        set(value) {
            field = value
            titleTextView.text = value
        }

    init {
        // The height is fixed at 44dp, whatever the content.
        setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(44)))

        setBackgroundColor(color.navigationBarBackground)

        val tintColor = color.tint

        backButton.background = null
        // The negative icon padding pulls the text back over the chevron's built-in space, so the
        // arrow and label sit together.
        backButton.setIconPadding(dp(-32))
        backButton.setIconTint(ColorStateList.valueOf(tintColor))
        backButton.setIconResource(R.drawable.ic_baseline_chevron_left_36)
        // The safe cast makes the tap do nothing when the context is not a BaseActivity.
        backButton.setOnClickListener {
            (context as? BaseActivity)?.onBackPressed()
        }
        backButton.setPadding(0, 0, 0, 0)
        backButton.setTextColor(tintColor)
        backButton.setText("返回")
        backButton.setTextSize(17.0f)
        addView(backButton)

        titleTextView.setEllipsize(TextUtils.TruncateAt.END)
        titleTextView.setGravity(Gravity.CENTER)
        titleTextView.setMaxLines(1)
        titleTextView.paintFlags = titleTextView.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG;
        // The title spans the whole bar, so 80dp of side padding keeps centred text clear of the
        // back button. Longer titles are cut with an ellipsis.
        titleTextView.setPadding(dp(80), 0, dp(80), 0)
        titleTextView.setTextColor(color.label)
        titleTextView.setTextSize(17.0f)
        // The title is added after the button and overlaps it, so it is drawn on top.
        addView(titleTextView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        // This is one raw pixel, not 1dp, pinned to the bottom edge.
        shadowView.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        });
        shadowView.setBackgroundColor(color.navigationBarShadow)
        addView(shadowView)
    }

    private fun didSetHidesBackButton() {
        // GONE when hidden, so the button takes no space.
        backButton.visibility = if (!hidesBackButton) View.VISIBLE else View.GONE
    }

    private fun didSetTranslucent() {
        // When the bar is opaque again, the palette colour from init is restored.
        setBackgroundColor(if (isTranslucent) Color.TRANSPARENT else color.navigationBarBackground)
        shadowView.visibility = if (isTranslucent) View.GONE else View.VISIBLE
    }
}
