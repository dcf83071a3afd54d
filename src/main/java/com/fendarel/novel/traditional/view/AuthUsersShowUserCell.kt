/*
 * Builds the rounded account row: a circular avatar, a label and a chevron. Assigning `user`
 * drives the label text and whether the chevron shows. With no user it shows a fixed sign-in label
 * and a chevron; with a user it shows the country-coded phone and hides the chevron.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.AuthUser

class AuthUsersShowUserCell(context: Context): Cell(context) {
    private val accessoryIndicator = ImageView(context)
    private val avatarView = ImageView(context)
    private val textView = TextView(context)

    /**
     * Each assignment re-renders the row, including an assignment of null.
     */
    internal var user: AuthUser? = null
        set(value) {
            field = value
            didSetUser();
        }

    init {
        var layoutParams = LinearLayout.LayoutParams(layoutParams)
        layoutParams.setMargins(dp(16), dp(35), dp(16), dp(35))
        setLayoutParams(layoutParams)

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

        setPadding(dp(16), dp(10), dp(8), dp(10))

        // A 22dp radius on a 44dp square makes the avatar a full circle.
        avatarView.cornerRadius = dp(22)
        var avatarLayoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        avatarLayoutParams.rightMargin = dp(15)
        avatarView.layoutParams = avatarLayoutParams
        avatarView.setBackgroundColor(color.quaternarySystemFill)
        addView(avatarView)

        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        textView.setTextColor(color.tint)
        textView.setTextSize(20.0f)
        addView(textView)

        accessoryIndicator.setImageResource(R.drawable.ic_baseline_chevron_right_24)
        addView(accessoryIndicator)
    }

    private fun didSetUser() {
        // code may be null; the label then shows the phone alone, as it is.
        var code = user?.country?.code

        // This strips a leading country code from the phone and then prefixes "+code ". For
        // example, code "886" and phone "886912345678" give "+886 912345678". A null user shows
        // the fixed sign-in label instead.
        textView.text = if (user != null) "${if (code != null) "+$code " else ""}${user?.phone?.replace(
            "^${code}".toRegex(),
            ""
        )}" else "登入"

        // The chevron shows only while no user is set.
        accessoryIndicator.visibility = if (user != null) View.GONE else View.VISIBLE
    }
}
