/*
 * Shows one chapter of a book as a scrolling list with a title row, one row per line of the
 * chapter's text, and a row that opens the following chapter. The book and chapter arrive as JSON
 * in the launching intent. onResume loads the chapter text when it is missing: for a signed-in
 * user it first looks up that user's saved reading for the book, then fetches the chapter and
 * splits its content into paragraphs. The reading record holds the scroll fraction, which a scroll
 * listener updates, the layout manager restores after layout, and onPause and the post-layout step
 * send to the server. A refreshing flag stops overlapping chapter fetches and drives the progress
 * indicator.
 */
package com.fendarel.novel.traditional.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.fendarel.novel.traditional.model.AuthUser
import com.fendarel.novel.traditional.model.NovelTraditionalBook
import com.fendarel.novel.traditional.model.NovelTraditionalChapter
import com.fendarel.novel.traditional.model.NovelTraditionalReading
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.Cell
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.NovelTraditionalChaptersShowNameCell
import com.fendarel.novel.traditional.view.NovelTraditionalChaptersShowNextChapterCell
import com.fendarel.novel.traditional.view.NovelTraditionalChaptersShowParagraphCell
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NovelTraditionalChaptersShowActivity: BaseActivity() {


    private lateinit var navigationBar: NavigationBar

    /**
     * Set once from the intent; the order of its chapter list decides which chapter is next and
     * which is last.
     */
    private var book: NovelTraditionalBook? = null

    /**
     * Every assignment, null included, updates the navigation bar title, so navigationBar must
     * exist before the first assignment in onCreate.
     */
    private var chapter: NovelTraditionalChapter? = null
        set(value) {
            field = value
            didSetChapter()
        }

    /**
     * Stays null for a guest, because fetchReading is only reached with a current user, so a
     * guest's progress is neither tracked nor saved.
     */
    private var reading: NovelTraditionalReading? = null

    private var isRefreshing: Boolean = false
        set(value) {
            field = value
            didSetRefreshing()
        }

    private lateinit var recyclerView: RecyclerView

    /**
     * Adapter rows 1 to size map to these entries; emptied in showNext so only the title row shows
     * until the new text arrives.
     */
    private var paragraphs: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentView = LinearLayout(this)
        contentView.orientation = LinearLayout.VERTICAL
        setContentView(contentView)

        navigationBar = NavigationBar(this)
        contentView.addView(navigationBar)

        recyclerView = BaseRecyclerView(this)
        recyclerView.adapter = Adapter(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                reading?.apply {
                    // Stores the scroll position as a fraction of the scrollable distance (range
                    // minus extent), so it survives changes in font size or screen width; that
                    // distance is taken as at least 1, so content that fits on screen gives 0.
                    progress = recyclerView.computeVerticalScrollOffset().toDouble() / (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()).coerceAtLeast(1)
                }
            }
        })


        // Restores the saved reading position once the layout is done
        val layoutManager = object : LinearLayoutManager(this) {
            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                // Runs one second after each completed layout and scrolls by the gap between
                // target and current offset, e.g. progress 0.5, range 5000, extent 1000 gives
                // target 2000, and from offset 300 it scrolls 1700; the restored position is then
                // saved.
                recyclerView.postDelayed({
                    val progress = reading?.progress ?: 0.0
                    val toScroll = (progress * (recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent())).toInt()
                    recyclerView.scrollBy(0, toScroll - recyclerView.computeVerticalScrollOffset())

                    saveReading()
                }, 1000)
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.removeItemDecorationAt(0)
        contentView.addView(recyclerView)


        // Gson returns null for a missing extra, so both book and chapter may start out null.
        book = Gson().fromJson(
                intent.getStringExtra("book"),
                NovelTraditionalBook::class.java
        )
        chapter = Gson().fromJson(
                intent.getStringExtra("chapter"),
                NovelTraditionalChapter::class.java
        )
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A chapter passed without its text triggers a fetch, while one already loaded is not
        // fetched again on later resumes.
        if (chapter?.content == null) {
            fetchData()
        }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        saveReading()
    }

    private fun fetchData() {
        // For a signed-in user, the first call detours through fetchReading, which calls back here
        // on success; once reading is set, this branch is skipped.
        if (AuthUser.current != null && reading == null) {
            fetchReading()
            return
        }

        if (isRefreshing) {
            return
        }

        isRefreshing = true
        // Chapter priority: the one passed in the intent, then the one in the user's saved
        // reading, then the book's first chapter; a book with no chapters leaves none to fetch.
        chapter = this.chapter ?: reading?.chapter ?: book?.chapters?.firstOrNull()
        // A saved reading that points at a different chapter is replaced by a fresh record, so
        // progress restarts, e.g. intent chapter B with saved chapter A; a record with no chapter
        // is kept.
        reading = if (reading?.chapter != null) {
            if (reading?.chapter != chapter) NovelTraditionalReading() else reading
        } else {
            reading
        }
        reading?.chapter = chapter
        chapter?.apply {
            fetch(object : Callback<NovelTraditionalChapter> {
                override fun onResponse(call: Call<NovelTraditionalChapter>, response: Response<NovelTraditionalChapter>) {
                    if (response.isSuccessful) {
                        // The server's chapter replaces the local one and updates the title;
                        // content "a\nb" gives two paragraph rows, and null content gives none.
                        this@NovelTraditionalChaptersShowActivity.chapter = response.body()
                        paragraphs = this@NovelTraditionalChaptersShowActivity.chapter?.content?.split("\n") ?: emptyList()
                    }
                    this@NovelTraditionalChaptersShowActivity.isRefreshing = false
                    if (response.isSuccessful) {
                        this@NovelTraditionalChaptersShowActivity.recyclerView.adapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailure(call: Call<NovelTraditionalChapter>, t: Throwable) {
                    this@NovelTraditionalChaptersShowActivity.isRefreshing = false
                }
            })
        } ?: run { isRefreshing = false }
    }


    private fun fetchReading() {
        showHUD()
        // Asks for at most one reading for this user and book; the caller has checked the user,
        // and a null book id throws here.
        NovelTraditionalReading.fetch(mapOf(
                "q[user_id_eq]" to AuthUser.current?.id!!,

                "q[book_id_eq]" to book?.id!!,

                "limit" to 1
        ), object : Callback<List<NovelTraditionalReading>> {
            override fun onResponse(call: Call<List<NovelTraditionalReading>>, response: Response<List<NovelTraditionalReading>>) {
                if (response.isSuccessful) {
                    // With no saved reading, an empty record is used, so reading is non-null and
                    // fetchData will not route back here.
                    reading = response.body()?.firstOrNull() ?: NovelTraditionalReading()
                }
                hideHUD()
                if (response.isSuccessful) {
                    fetchData()
                }
            }

            // reading stays null on failure, so the next onResume, with content still missing,
            // tries again.
            override fun onFailure(call: Call<List<NovelTraditionalReading>>, t: Throwable) {
                hideHUD()
            }
        })
    }

    private fun didSetRefreshing() {
        if (isRefreshing) {
            showHUD()
        } else {
            hideHUD()
        }
    }


    private fun didSetChapter() {
        // Keeps the name up to its first space, e.g. "Chapter 3" becomes "Chapter"; a null name
        // gives a null title.
        navigationBar.title = chapter?.name?.split(" ")?.first()
    }

    private fun saveReading() {
        if (AuthUser.current == null) {
            return
        }

        // Sends book id, chapter id and progress nested under one key; nothing is sent for a guest
        // or while reading is null.
        reading?.save(
                mapOf(
                        "novel_traditional_reading" to mapOf(
                                "book_id" to book?.id,

                                "chapter_id" to chapter?.id,

                                "progress" to reading?.progress
                        )
                ),
                object : Callback<NovelTraditionalReading> {
                    override fun onResponse(call: Call<NovelTraditionalReading>, response: Response<NovelTraditionalReading>) {
                        if (response.isSuccessful) {
                            // The server's copy replaces the local record.
                            reading = response.body()
                        }
                    }

                    override fun onFailure(call: Call<NovelTraditionalReading>, t: Throwable) {
                    }
                }
        )
    }

    private fun showNext() {
        // Takes the chapter after the current one by list position; this is only reached from the
        // next-chapter row, which getItemCount shows only when the current chapter is not last.
        chapter = book?.chapters?.let { it[it.indexOf(chapter) + 1] }
        paragraphs = emptyList()
        reading?.chapter = chapter
        // The new chapter starts at the top, and this zero is what the next save sends.
        reading?.progress = 0.0

        recyclerView.scrollTo(0, 0)

        recyclerView.adapter?.notifyDataSetChanged()
        // reading already points at the new chapter, so fetchData keeps the record and fetches the
        // chapter's text.
        recyclerView.postDelayed({
            fetchData()
        }, 1000)
    }

    /**
     * Rows are the title at 0, paragraphs at 1 to n, and the next-chapter row at n + 1 when
     * counted; all data is read straight from the activity's fields.
     */
    class Adapter(private val activity: NovelTraditionalChaptersShowActivity) : RecyclerView.Adapter<Adapter.ViewHolder>(), AdapterView.OnItemClickListener {

        enum class ViewType {
            NAME_CELL,
            PARAGRAPH_CELL,
            NEXT_CHAPTER_CELL;

            companion object {
                /**
                 * Turns the ordinal returned by getItemViewType back into a ViewType.
                 */
                operator fun invoke(ordinal: Int): ViewType = values()[ordinal]
            }
        }

        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) : RecyclerView.ViewHolder(view){
            init {
                view.setOnClickListener {
                    // Clicks are forwarded with the holder's adapter position and a null parent.
                    listener.onItemClick(null, it, adapterPosition, itemId)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val cell: Cell = when(ViewType(viewType)) {
                ViewType.NAME_CELL -> {
                    NovelTraditionalChaptersShowNameCell(activity)
                }
                ViewType.PARAGRAPH_CELL -> {
                    NovelTraditionalChaptersShowParagraphCell(activity)
                }
                ViewType.NEXT_CHAPTER_CELL -> {
                    NovelTraditionalChaptersShowNextChapterCell(activity)
                }
            }

            return ViewHolder(cell, this)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (ViewType(getItemViewType(position))) {
                ViewType.NAME_CELL -> {
                    holder.itemView.apply {
                        this as NovelTraditionalChaptersShowNameCell
                        textView.text = activity.chapter?.name
                    }
                }
                ViewType.PARAGRAPH_CELL -> {
                    holder.itemView.apply {
                        this as NovelTraditionalChaptersShowParagraphCell
                        // Row 0 is the title, so paragraph rows are shifted by one.
                        textView.text = activity.paragraphs[position - 1]
                    }
                }
                ViewType.NEXT_CHAPTER_CELL -> {
                    holder.itemView.apply {
                        this as NovelTraditionalChaptersShowNextChapterCell

                        // For a chapter at index 2 of five, this row shows the name at index 3.
                        val index = activity.book?.chapters?.indexOf(activity.chapter) ?: 0
                        textView.text = activity.book?.chapters?.let { it[index + 1].name }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            var count = 0
            // One title row plus one row per paragraph.
            count += 1 + activity.paragraphs.size
            // The next chapter cell is shown only for a loaded chapter that is not the last one
            if (activity.chapter != activity.book?.chapters?.lastOrNull() &&
                    activity.chapter?.content != null) {
                count += 1
            }

            return count
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> {
                    ViewType.NAME_CELL
                }
                // Only requested when getItemCount includes the extra row; otherwise n + 1 is past
                // the end.
                activity.paragraphs.size + 1 -> {
                    ViewType.NEXT_CHAPTER_CELL
                }
                else -> {
                    ViewType.PARAGRAPH_CELL
                }
            }.ordinal
        }

        /**
         * Only the next-chapter row reacts; title and paragraph taps do nothing.
         */
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (ViewType(getItemViewType(position))) {
                ViewType.NAME_CELL -> {
                }
                ViewType.PARAGRAPH_CELL -> {
                }
                ViewType.NEXT_CHAPTER_CELL -> {
                    activity.showNext()
                }
            }
        }

    }

}
