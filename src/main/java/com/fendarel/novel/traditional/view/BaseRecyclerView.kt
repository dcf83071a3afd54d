/*
 * Builds a RecyclerView with a vertical list layout and full-size weighted params. Its style
 * decides whether item dividers are added and which background colour resource is used.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendarel.novel.traditional.R

class BaseRecyclerView(context: Context, style: Style = Style.PLAIN): RecyclerView(context) {
    enum class Style {
        PLAIN,
        INSET_GROUPED,
    }
    init {
        // Only the PLAIN style gets row dividers. INSET_GROUPED rows are expected to space
        // themselves.
        if (style ==  Style.PLAIN) {
            addItemDecoration(DividerItemDecoration(
                getContext(),
                DividerItemDecoration.VERTICAL)
            )
        }
        setLayoutManager(LinearLayoutManager(context))
        // MATCH_PARENT in both directions plus weight 1 fills whatever the parent LinearLayout
        // leaves over.
        setLayoutParams(LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        ))

        val colorResIDs = mapOf(
            Style.PLAIN to R.color.system_background,
            Style.INSET_GROUPED to R.color.system_grouped_background
        )

        // Map lookups return a nullable value. Both enum entries are mapped, and the `?: 0` after
        // this only satisfies the type.
        val colorResID = colorResIDs[style]

        setBackgroundColor(ContextCompat.getColor(context, colorResID ?: 0))
    }
}
