/*
 * Supplies shared helpers to the app's activities: color lookups, dp-to-pixel conversion, one
 * progress HUD slot, and navigation that passes extras as Gson JSON strings. showHUD and hideHUD
 * share the single progressHUD field. The show* helpers all route through showActivity, so
 * receiving activities must decode their extras from JSON.
 */
package com.fendarel.novel.traditional.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor
import com.fendarel.novel.traditional.model.NovelTraditionalBook
import io.github.rupinderjeet.kprogresshud.KProgressHUD

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Each property resolves its color resource on every read, with no caching.
     */
    class Colors(private val context: Context) {
        val tint get() = getColor(R.color.tint)

        val navigationBarBackground get() = getColor(R.color.navigation_bar_background)

        val navigationBarShadow get() = getColor(R.color.navigation_bar_shadow)

        val tabBar get() = getColor(R.color.tab_bar)

        val label get() = getColor(R.color.label)

        val secondaryLabel get() = getColor(R.color.secondary_label)

        val tertiaryLabel get() = getColor(R.color.tertiary_label)

        val quaternarySystemFill get() = getColor(R.color.quaternary_system_fill)

        val placeholderText get() = tertiaryLabel

        val systemBackground get() = getColor(R.color.system_background)

        val systemGroupedBackground get() = getColor(R.color.system_grouped_background)

        val secondarySystemGroupedBackground get() = getColor(R.color.secondary_system_grouped_background)

        val systemRed get() = getColor(R.color.system_red)

        private fun getColor(id: Int) = ContextCompat.getColor(context, id)
    }

    private var progressHUD: KProgressHUD? = null

    /**
     * Builds a new Colors wrapper on every access.
     */
    internal val color get() = Colors(this)

    /**
     * Converts dp to pixels using the display density and truncates toward zero. For example, 10
     * dp at density 2.75 gives 27.5, which becomes 27 px.
     */
    internal fun dp(value: Double) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    internal fun dp(value: Int) = dp(value.toDouble())

    /**
     * Does nothing when no HUD is stored, so it can run even when showHUD was skipped.
     */
    internal fun hideHUD() {
        progressHUD?.dismiss()
        progressHUD = null
    }

    internal fun <T : Activity> showActivity(
        clazz: Class<T>,
        map: Map<String, Any?>? = null,
        activityResultLauncher: ActivityResultLauncher<Intent>? = null,
    ) {
        val intent = Intent(this, clazz)
        // Each non-null value is stored as a JSON string under its key, and null values are
        // skipped. A null map adds no extras.
        map?.entries?.forEach { (key, value) ->
            if (value != null) {
                intent.putExtra(key, Gson().toJson(value))
            }
        }

        // launch returns Unit, not null, so startActivity runs only when no launcher is given.
        activityResultLauncher?.launch(intent) ?: run {
            startActivity(intent)
        }
    }

    internal fun showAuthor(author: NovelTraditionalAuthor) {
        showActivity(NovelTraditionalAuthorsShowActivity::class.java, mapOf("author" to author))
    }

    /**
     * A null book adds no extra, because showActivity skips null values.
     */
    internal fun showBook(book: NovelTraditionalBook?) {
        showActivity(NovelTraditionalBooksShowActivity::class.java, mapOf("book" to book))
    }

    /**
     * Only the latest HUD is kept in progressHUD, so each showHUD must be matched by one hideHUD
     * before the next showHUD.
     */
    internal fun showHUD() {
        progressHUD =
            KProgressHUD.create(this).apply {
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                show()
            }
    }

    internal fun signIn() {
        showActivity(AuthSessionsNewActivity::class.java)
    }
}
