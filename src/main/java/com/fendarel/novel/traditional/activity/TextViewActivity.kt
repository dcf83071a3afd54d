/*
 * Shows a page of text that scrolls below a navigation bar. The title and the text both arrive as
 * JSON-encoded strings in the "title" and "text" intent extras.
 */
package com.fendarel.novel.traditional.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.fendarel.novel.traditional.view.NavigationBar

/**
 * Shows the "text" extra under a navigation bar titled with the "title" extra.
 */
class TextViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(color.systemBackground)
            }
        setContentView(linearLayout)

        linearLayout.addView(
            NavigationBar(this).apply {
                // The extra is decoded as JSON, so callers must pass a JSON string such as
                // Gson().toJson(title), not plain text; a missing extra leaves the title null.
                title = Gson().fromJson(intent.getStringExtra("title"), String::class.java)
            },
        )

        val scrollView =
            ScrollView(this).apply {
                // A height of 0 with weight 1 gives the scroll view all the height left under the
                // bar, so long text scrolls within the screen.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            }
        linearLayout.addView(scrollView)

        scrollView.addView(
            TextView(this).apply {
                setPadding(dp(16), dp(16), dp(16), dp(16))
                setTextColor(color.label)
                text = Gson().fromJson(intent.getStringExtra("text"), String::class.java)
                textSize = 17f
            },
        )
    }
}
