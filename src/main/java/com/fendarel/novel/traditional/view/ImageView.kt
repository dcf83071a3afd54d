/*
 * Extends AppCompatImageView with optional rounded clipping, driven by `cornerRadius`, and with
 * loading from a relative URL through Picasso.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.fendarel.novel.traditional.R

class ImageView(context: Context): AppCompatImageView(context) {
    /**
     * The default of 0 installs no outline; the rounding takes effect only once the setter runs.
     */
    internal var cornerRadius = 0
        set(value) {
            field = value
            didSetCornerRadius()
        }

    /**
     * The provider reads `cornerRadius` each time the outline is computed, rather than capturing
     * its value, so later changes apply once the outline is invalidated.
     */
    private fun didSetCornerRadius() {
        setClipToOutline(true)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view?.width ?: 0,
                    view?.height ?: 0,
                    cornerRadius.toFloat()
                )
            }
        }
    }

    /**
     * @param url 圖片路徑，會接在 base_url 之後
     */
    fun setImageWithUrl(url: String?) {
        // A null URL clears the image instead of starting a load, so recycled views don't keep an
        // old picture.
        if (url != null) {
            Picasso.get().load("${context.getString(R.string.base_url)}${url}").into(this)
        } else {
            setImageResource(0)
        }
    }
}
