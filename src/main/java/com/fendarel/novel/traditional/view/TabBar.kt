/*
 * Builds a bottom bar of three equal-width icon-and-label buttons in a full-width row, with a
 * one-pixel shadow line along its top. Each button either ignores a tap on the selected tab or
 * opens that tab's activity through the hosting context. Assigning selectedIndex recolors every
 * button, giving the selected one the tint color and the rest the tab bar color.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.setPadding
import com.google.android.material.button.MaterialButton
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.activity.AuthSessionsNewActivity
import com.fendarel.novel.traditional.activity.AuthUsersShowActivity
import com.fendarel.novel.traditional.activity.BaseActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalCategoriesShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalReadingsIndexActivity
import com.fendarel.novel.traditional.model.AuthUser

internal class TabBar(context: Context): BaseRelativeLayout(context) {
    private var buttons: List<MaterialButton> = emptyList()

    init {
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 49.dp)
        setBackgroundColor(color.navigationBarBackground)

        LinearLayout(context).apply {
            // The row fills the bar.
            this@TabBar.addView(this, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

            // Each index picks the same position from the icon and label lists, so both lists must
            // stay three long and in the same order as the selectedIndex values.
            buttons = listOf(0, 1, 2).map { index ->
                MaterialButton(context).apply {
                    background = null
                    iconGravity = MaterialButton.ICON_GRAVITY_TOP
                    iconPadding = 0
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    setIconResource(listOf(R.drawable.ic_baseline_house_24, R.drawable.ic_baseline_menu_book_24, R.drawable.ic_baseline_account_circle_24)[index])
                    setOnClickListener {
                        // Tapping the tab that is already selected does nothing.
                        if (index == selectedIndex)
                            return@setOnClickListener
                        // Null unless the context is a BaseActivity; tabs 1 and 2 then do nothing,
                        // while tab 0 still starts through the plain context.
                        val activity = if (context is BaseActivity) context else null
                        when (index) {
                            // CLEAR_TOP finishes activities above an existing instance in the task
                            // rather than stacking another copy.
                            0 -> context.startActivity(Intent(context, NovelTraditionalCategoriesShowActivity::class.java).setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            1 -> activity?.showActivity(
                                if (AuthUser.current != null) NovelTraditionalReadingsIndexActivity::class.java
                                else AuthSessionsNewActivity::class.java)
                            2 -> activity?.showActivity(AuthUsersShowActivity::class.java)
                        }
                    }
                    setPadding(5.dp)
                    text = listOf("圖書館", "閱讀", "帳戶")[index]
                    textSize = 11f
                    // MaterialButton has no addView, so this appends the button to the enclosing
                    // LinearLayout row.
                    addView(this)
                }
            }
        }

        View(context).apply {
            // Height 1 is raw pixels; because the line is added after the row, it draws over it.
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) }
            setBackgroundColor(color.navigationBarShadow)
            addView(this)
        }
    }

    private fun didSetSelectedIndex() {
        buttons.forEachIndexed { index, button ->
            val iconColor = if (index == selectedIndex) color.tint else color.tabBar
            button.iconTint = ColorStateList.valueOf(iconColor)
            button.setTextColor(iconColor)
        }
    }

    // Recolors the tab buttons whenever the selection changes
    internal var selectedIndex: Int = 0
        set(value) {
            field = value
            // The setter does not run for the initial 0, so colors appear only once a caller
            // assigns selectedIndex.
            didSetSelectedIndex()
        }
}
