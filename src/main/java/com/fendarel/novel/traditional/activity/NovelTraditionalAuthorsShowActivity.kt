/*
 * Shows one author: a vertical layout with a navigation bar over a pull-to-refresh list, seeded
 * with an author decoded from the "author" intent extra. On resume with no books loaded, fetchData
 * reloads the author and, only if that succeeds, fetchBooks loads the books filtered by the
 * author's id. Both requests share the isRefreshing flag, which keeps them from overlapping and
 * drives the HUD and spinner. The nested Adapter builds its rows straight from the activity's
 * author and books: an introduction header and cell when a detail exists, then a books header and
 * one cell per book.
 */
package com.fendarel.novel.traditional.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor
import com.fendarel.novel.traditional.model.NovelTraditionalBook
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.HeaderView
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.NovelTraditionalAuthorsShowCell
import com.fendarel.novel.traditional.view.NovelTraditionalBookCell

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NovelTraditionalAuthorsShowActivity : BaseActivity() {

    private lateinit var navigationBar: NavigationBar
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * The setter copies each new author's name into the navigation bar, so it must not run before
     * navigationBar exists.
     */
    private var author: NovelTraditionalAuthor? = null
        set(value) {
            field = value
            didSetAuthor()
        }
    private var books: List<NovelTraditionalBook> = listOf()
    /**
     * The setter shows or hides the HUD and spinner through didSetRefreshing, and the flag doubles
     * as the guard that lets only one request run at a time.
     */
    private var isRefreshing: Boolean = false
        set(value) {
            field = value
            didSetRefreshing()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setContentView(this)

            navigationBar = NavigationBar(context)
            addView(navigationBar)

            swipeRefreshLayout = SwipeRefreshLayout(context).apply {
                // A weight of 1 with a match-parent height makes the list fill whatever height is
                // left under the navigation bar.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f
                )
                setOnRefreshListener {
                    fetchData()
                }
            }
            addView(swipeRefreshLayout)

            recyclerView = BaseRecyclerView(context).apply {
                adapter = Adapter(activity = this@NovelTraditionalAuthorsShowActivity)
            }
            swipeRefreshLayout.addView(recyclerView)
        }

        // Assigned last because the author setter writes to navigationBar, which is only built
        // above.
        author = Gson().fromJson(intent.getStringExtra("author"), NovelTraditionalAuthor::class.java)
    }

    override fun onResume() {
        super.onResume()
        // An empty list means nothing has loaded yet, or the last load failed or returned no
        // books, so an author with zero books is refetched on every resume.
        if (books.isEmpty()) {
            fetchData()
        }
    }

    private fun fetchData() {
        if (isRefreshing) {
            return
        }
        isRefreshing = true
        author?.fetch(object : Callback<NovelTraditionalAuthor> {
            override fun onResponse(call: Call<NovelTraditionalAuthor>, response: Response<NovelTraditionalAuthor>) {
                if (response.isSuccessful) {
                    author = response.body()
                    recyclerView.adapter?.notifyDataSetChanged()
                }
                // Cleared before fetchBooks, whose own guard would otherwise return at once. After
                // a pull, this stops the spinner, and fetchBooks then shows the HUD because the
                // spinner is no longer running.
                isRefreshing = false
                if (response.isSuccessful) {
                    fetchBooks()
                }
            }
            override fun onFailure(call: Call<NovelTraditionalAuthor>, t: Throwable) {
                isRefreshing = false
            }
        })
    }

    private fun fetchBooks() {
        if (isRefreshing) {
            return
        }
        isRefreshing = true
        NovelTraditionalBook.fetch(
            params = mapOf("q[author_id_eq]" to author?.id!!),
            callback = object : Callback<List<NovelTraditionalBook>> {
                override fun onResponse(call: Call<List<NovelTraditionalBook>>, response: Response<List<NovelTraditionalBook>>) {
                    if (response.isSuccessful) {
                        // A null body becomes an empty list.
                        books = response.body().orEmpty()
                        recyclerView.adapter?.notifyDataSetChanged()
                    }
                    isRefreshing = false
                }
                override fun onFailure(call: Call<List<NovelTraditionalBook>>, t: Throwable) {
                    isRefreshing = false
                }
            }
        )
    }

    /**
     * When a pull gesture started the request, the spinner is already visible, so the HUD is
     * skipped; clearing the flag stops both.
     */
    private fun didSetRefreshing() {
        if (isRefreshing) {
            if (swipeRefreshLayout.isRefreshing) {
                return
            }
            showHUD()
        } else {
            swipeRefreshLayout.isRefreshing = false
            hideHUD()
        }
    }

    private fun didSetAuthor() {
        navigationBar.title = author?.name
    }

    /**
     * Holds no data of its own. It reads the activity's author and books on every call, so the
     * activity calls notifyDataSetChanged after changing either.
     */
    class Adapter(private val activity: NovelTraditionalAuthorsShowActivity) : RecyclerView.Adapter<Adapter.ViewHolder>(), AdapterView.OnItemClickListener {
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener {
                    // Skips taps on holders no longer bound to a position and forwards the rest to
                    // the adapter's onItemClick with a null parent view.
                    if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId)
                }
            }
        }
        enum class ViewType {
            AUTHOR_HEADER,
            AUTHOR_CELL,
            BOOKS_HEADER,
            BOOKS_CELL;
            companion object {
                /**
                 * Turns a view-type int back into its enum, the reverse of the .ordinal returned
                 * by getItemViewType.
                 */
                operator fun invoke(ordinal: Int): ViewType {
                    return values()[ordinal]
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (ViewType(viewType)) {
                ViewType.AUTHOR_HEADER -> {
                    HeaderView(activity).apply {
                        textView.text = "介紹"
                    }
                }
                ViewType.AUTHOR_CELL -> {
                    NovelTraditionalAuthorsShowCell(activity)
                }
                ViewType.BOOKS_HEADER -> {
                    HeaderView(activity).apply {
                        textView.text = "書籍"
                    }
                }
                ViewType.BOOKS_CELL -> {
                    NovelTraditionalBookCell(activity)
                }
            }.let { ViewHolder(it, this@Adapter) }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val author = activity.author
            when (ViewType(getItemViewType(position))) {
                ViewType.AUTHOR_HEADER -> {
                }
                ViewType.AUTHOR_CELL -> {
                    (holder.itemView as NovelTraditionalAuthorsShowCell).author = author
                }
                ViewType.BOOKS_HEADER -> {
                }
                ViewType.BOOKS_CELL -> {
                    val cell = holder.itemView as NovelTraditionalBookCell
                    // Removes the two author rows, if present, and the books header. With a
                    // detail, position 3 gives row 0; without one, position 1 gives row 0.
                    val row = position - (if (author?.detail != null) 2 else 0) - 1
                    cell.book = activity.books[row]
                }
            }
        }

        // Author header and cell only when a detail exists, then the books header and the books.
        override fun getItemCount(): Int {
            val author = activity.author
            // For example, a detail and 5 books give 2 + 1 + 5 = 8 rows; without a detail, 6.
            return (if (author?.detail != null) 2 else 0) + 1 + activity.books.size
        }

        override fun getItemViewType(position: Int): Int {
            val author = activity.author
            return when {
                author?.detail != null && position == 0 -> ViewType.AUTHOR_HEADER
                author?.detail != null && position == 1 -> ViewType.AUTHOR_CELL
                // The books header sits at position 2 or 0, and every position after it is a book.
                position == (if (author?.detail != null) 2 else 0) -> ViewType.BOOKS_HEADER
                else -> ViewType.BOOKS_CELL
            }.ordinal
        }

        override fun onItemClick(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val author = activity.author
            when (ViewType(getItemViewType(position))) {
                ViewType.AUTHOR_HEADER -> {
                }
                ViewType.AUTHOR_CELL -> {
                    // Opens a text screen titled with the introduction label, showing the author's
                    // detail.
                    activity.showActivity(TextViewActivity::class.java, mapOf(
                        "title" to "介紹",
                        "text" to author?.detail
                    ))
                }
                ViewType.BOOKS_HEADER -> {
                }
                ViewType.BOOKS_CELL -> {
                    // Uses the same offset as onBindViewHolder, so a tapped position maps to the
                    // book shown there.
                    val row = position - (if (author?.detail != null) 2 else 0) - 1
                    activity.showBook(activity.books[row])
                }
            }
        }
    }
}
