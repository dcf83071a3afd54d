/*
 * Shows one book, decoded from the "book" intent extra, as a pull-to-refresh list with a read
 * button below it. The list holds an optional introduction header and cell, a chapters header, and
 * one row per chapter. Assigning book or isRefreshing runs a hook that updates the title or the
 * loading indicators. fetchData reloads the book on resume or on pull and redraws the whole list.
 * The adapter works out its rows from the activity's current book each time, and row taps open
 * either the introduction text or a chapter.
 */
package com.fendarel.novel.traditional.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.fendarel.novel.traditional.activity.NovelTraditionalBooksShowActivity.Adapter.ViewType.*
import com.fendarel.novel.traditional.model.NovelTraditionalBook
import com.fendarel.novel.traditional.model.NovelTraditionalChapter
import com.fendarel.novel.traditional.view.BaseLinearLayout
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.HeaderView
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.NovelTraditionalBooksShowCell
import com.fendarel.novel.traditional.view.NovelTraditionalBooksShowChapterCell
import com.fendarel.novel.traditional.view.Toolbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("SetTextI18n")
class NovelTraditionalBooksShowActivity : BaseActivity() {

    // create own variable that trigger didset when it changes.
    private var book: NovelTraditionalBook? = null
        set(value) {
            field = value
            didSetBook()
        }

    /**
     * Its setter runs didSetRefreshing, so every assignment of this flag also shows or hides the
     * loading indicators.
     */
    private var isRefreshing = false
        set(value) {
            field = value
            didSetRefreshing()
        }

    /**
     * These three are assigned only in onCreate and must exist before book or isRefreshing is
     * assigned, because both setter hooks read them.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var navigationBar: NavigationBar

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainView = LinearLayout(this)
        mainView.orientation = LinearLayout.VERTICAL
        setContentView(mainView)

        navigationBar = NavigationBar(this)
        mainView.addView(navigationBar)

        swipeRefreshLayout = SwipeRefreshLayout(this)
        val swipeRefreshLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        )
        swipeRefreshLayout.layoutParams = swipeRefreshLayoutParams
        // A pull gesture has already turned the spinner on when fetchData runs, so
        // didSetRefreshing skips the HUD in that case.
        swipeRefreshLayout.setOnRefreshListener { fetchData() }
        mainView.addView(swipeRefreshLayout)

        recyclerView = BaseRecyclerView(this)
        recyclerView.adapter = Adapter(this)
        swipeRefreshLayout.addView(recyclerView)

        val toolbar = Toolbar(this)
        mainView.addView(toolbar)

        val button = MaterialButton(this)
        button.cornerRadius = dp(22)
        val buttonLayoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(44)
        )
        buttonLayoutParams.setMargins(dp(16), dp(2.5), dp(16), dp(2.5))
        button.layoutParams = buttonLayoutParams
        button.setBackgroundColor(color.tint)
        button.setOnClickListener { showChapter() }
        button.setTextColor(Color.WHITE)
        button.text = "閱讀"
        button.textSize = 17f
        toolbar.addView(button)

        book = Gson().fromJson(intent.getStringExtra("book"), NovelTraditionalBook::class.java)
    }

    override fun onResume() {
        super.onResume()

        // This fetches only when the chapter list exists and is empty. A null book or null
        // chapters makes the comparison false, so no fetch runs. The check repeats on every
        // resume, so coming back to this screen retries while no chapters have loaded.
        if (book?.chapters?.isEmpty() == true) { fetchData() }
    }

    private fun fetchData() {
        // This guard blocks overlapping fetches from resume and pull-to-refresh; the flag is
        // cleared in both callbacks, or at once when there is no book to fetch.
        if (isRefreshing) { return }

        isRefreshing = true

        book?.fetch(object : Callback<NovelTraditionalBook> {
            override fun onResponse(call: Call<NovelTraditionalBook>, response: Response<NovelTraditionalBook>) {

                // Every row count and row type depends on book, so the whole list is redrawn. A
                // successful response with no body sets book to null, which clears the title and
                // leaves only the chapters header.
                if (response.isSuccessful) { book = response.body(); recyclerView.adapter?.notifyDataSetChanged() }

                // The flag is cleared after the list is redrawn, so the indicators go away only
                // once the new rows are in place.
                isRefreshing = false
            }

            override fun onFailure(call: Call<NovelTraditionalBook>, t: Throwable) {

                isRefreshing = false
            }
        }) ?: run { isRefreshing = false }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun didSetRefreshing() {
        // When the fetch started from a pull, the swipe spinner already shows progress, so the HUD
        // is not added on top of it.
        if (isRefreshing) {
            if (swipeRefreshLayout.isRefreshing) { return }
            showHUD()
        } else {
            // Both indicators are cleared on every finish because the code does not track which
            // one was shown.
            swipeRefreshLayout.isRefreshing = false
            hideHUD()
        }
    }

    private fun didSetBook() {
        navigationBar.title = book?.name
    }

    /**
     * The read button passes no chapter, so the chapter screen receives the book with a null
     * chapter.
     */
    private fun showChapter(chapter: NovelTraditionalChapter? = null) {
        showActivity(
            NovelTraditionalChaptersShowActivity::class.java,
            mapOf(
                "book" to book,
                "chapter" to chapter
            )
        )
    }

    class Adapter(private val activity: NovelTraditionalBooksShowActivity):
        RecyclerView.Adapter<Adapter.ViewHolder>(), AdapterView.OnItemClickListener {
        /**
         * invoke turns the Int from getItemViewType back into the enum through its ordinal.
         * Reordering the constants changes the Ints but stays consistent, because both directions
         * use the ordinal.
         */
        enum class ViewType { BOOK_HEADER, BOOK_CELL, CHAPTERS_HEADER, CHAPTERS_CELL; companion object { operator fun invoke(ordinal: Int) = values()[ordinal] } }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView: BaseLinearLayout = when (ViewType(viewType)) {
                BOOK_HEADER -> {
                    val headerView = HeaderView(activity)
                    headerView.textView.text = "介紹"
                    headerView
                }

                BOOK_CELL -> {
                    NovelTraditionalBooksShowCell(activity)
                }

                CHAPTERS_HEADER -> {
                    val headerView = HeaderView(activity)
                    headerView.textView.text = "章節"
                    headerView
                }

                CHAPTERS_CELL -> {
                    NovelTraditionalBooksShowChapterCell(activity)
                }
            }
            return ViewHolder(itemView, this)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val book = activity.book

            when (ViewType(getItemViewType(position))) {

                BOOK_HEADER -> Unit

                BOOK_CELL -> {
                    val cell = (holder.itemView as NovelTraditionalBooksShowCell)
                    cell.book = book
                }

                CHAPTERS_HEADER -> Unit

                CHAPTERS_CELL -> {
                    // For example, with a detail and position 5, the header count is 3 and the row
                    // shows chapter index 2. Without a detail, position 1 shows index 0.
                    val headerItemCount =
                        (if (book?.detail == null) { 0 } else { 2 }) +
                        1
                    val cell = (holder.itemView as NovelTraditionalBooksShowChapterCell)
                    cell.textView.text = activity.book?.chapters?.get(position - headerItemCount)?.name
                }
            }
        }

        override fun getItemCount(): Int {
            val book = activity.book

            // The chapters header is always counted. With a detail and 10 chapters the count is 2
            // + 1 + 10 = 13. With a null book it is 1.
            val headerItemCount =
                (if (book?.detail == null) { 0 } else { 2 /* BOOK_HEADER + BOOK_CELL */ }) +
                1 /* CHAPTERS_HEADER */
            val cellItemCount =
                (book?.chapters?.size ?: 0) /* CHAPTERS_CELL */
            return headerItemCount +
                cellItemCount
        }

        override fun getItemViewType(position: Int): Int {
            val book = activity.book
            val hasBookDetail = book?.detail != null

            return when {
                // The two detail rows are checked first. When there is no detail, the chapters
                // header moves to position 0 and every later position is a chapter.
                hasBookDetail && position == 0 -> { BOOK_HEADER }
                hasBookDetail && position == 1 -> { BOOK_CELL }
                position == (if (hasBookDetail) { 2 } else { 0 }) -> { CHAPTERS_HEADER }
                else -> { CHAPTERS_CELL }
            }.ordinal
        }

        override fun onItemClick(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val book = activity.book // when the viewHolder was attached, the book could be changed

            when (ViewType(getItemViewType(position))) {
                BOOK_HEADER -> Unit

                BOOK_CELL -> {
                    activity.showActivity(
                        TextViewActivity::class.java,
                        mapOf(
                            "title" to "介紹",
                            "text" to book?.detail
                        )
                    )
                }

                CHAPTERS_HEADER -> Unit

                CHAPTERS_CELL -> {
                    val headerItemCount =
                        (if (book?.detail == null) { 0 } else { 2 /* BOOK_HEADER + BOOK_CELL */ }) +
                        1 /* CHAPTERS_HEADER */
                    // This uses the same offset as onBindViewHolder. If the book changed without a
                    // redraw, the index can point to a different chapter or run past the end of
                    // the list.
                    val chapter = activity.book?.chapters?.get(position - headerItemCount)
                    activity.showChapter(chapter)
                }
            }
        }

        /**
         * onItemClick ignores its parent argument, so passing null for it is accepted.
         */
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener): RecyclerView.ViewHolder(view) {
            init {
                // adapterPosition is read at click time, not at bind time, so a row that has moved
                // still reports its current position. It is NO_POSITION while the adapter is
                // updating, and such a tap does nothing.
                view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId) }
            }
        }
    }
}
