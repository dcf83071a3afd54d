// Stand-in for the KProgressHUD library, which no registry here serves: a modal dialog holding a
// spinner, with only the members that the app calls.
package io.github.rupinderjeet.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {
    enum class Style {
        SPIN_INDETERMINATE,
    }

    private val dialog =
        Dialog(context).apply {
            setCancelable(false)
            setContentView(ProgressBar(context))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    /**
     * The spinner is the only style there is.
     */
    fun setStyle(style: Style) = this

    fun show() = apply { dialog.show() }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        fun create(context: Context) = KProgressHUD(context)
    }
}
