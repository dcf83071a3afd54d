/*
 * Lists the signed-in user's readings as book rows in a pull-to-refresh list above the tab bar.
 * The list is fetched from the server on every onResume and on each pull. A horizontal swipe on a
 * row asks the server to delete that reading. Both network paths write their results back through
 * the readings and isRefreshing setters, whose hooks redraw the list and show or hide the spinner
 * or HUD. Because those hooks touch swipeRefreshLayout and recyclerView, the fields must not be
 * assigned before onCreate has built the views.
 */
package com.fendarel.novel.traditional.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fendarel.novel.traditional.model.AuthUser
import com.fendarel.novel.traditional.model.NovelTraditionalReading
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.NovelTraditionalBookCell
import com.fendarel.novel.traditional.view.TabBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The signed-in user's readings, one book a row; a swipe removes a reading.
 */
class NovelTraditionalReadingsIndexActivity : BaseActivity() {
    class Adapter(
        private val activity: NovelTraditionalReadingsIndexActivity,
    ) :
        RecyclerView.Adapter<Adapter.ViewHolder>(),
        AdapterView.OnItemClickListener {
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) :
            RecyclerView.ViewHolder(view) {
            init {
                // Taps made while the row's position is unknown are dropped, so readings is never
                // indexed with NO_POSITION.
                view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId) }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.itemView as NovelTraditionalBookCell).book = activity.readings[position].book
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ) = ViewHolder(NovelTraditionalBookCell(activity), this)

        override fun getItemCount() = activity.readings.size

        override fun onItemClick(
            parentView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            // Opens the book of the tapped reading, not a chapter, through BaseActivity's
            // showBook.
            activity.showBook(activity.readings[position].book)
        }
    }

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var recyclerView: RecyclerView

    /**
     * Guards fetchData against overlapping requests; each assignment drives the spinner and HUD
     * through didSetRefreshing.
     */
    private var isRefreshing: Boolean = false
        set(value) {
            field = value

            didSetRefreshing()
        }
    /**
     * Every assignment, even of the same list, runs didSetReadings and redraws all rows;
     * destroyReading relies on this to bring a swiped row back.
     */
    private var readings: List<NovelTraditionalReading> = listOf()
        set(value) {
            field = value

            didSetReadings()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
        setContentView(linearLayout)

        val navigationBar =
            NavigationBar(this).apply {
                hidesBackButton = true
                title = "閱讀"
            }
        linearLayout.addView(navigationBar)

        swipeRefreshLayout =
            SwipeRefreshLayout(this).apply {
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f,
                    )
                // A pull made while a fetch is already running is dropped by fetchData, but its
                // spinner still goes away when that earlier fetch ends and sets isRefreshing to
                // false.
                setOnRefreshListener { fetchData() }
            }
        linearLayout.addView(swipeRefreshLayout)

        recyclerView =
            BaseRecyclerView(this).apply { adapter = Adapter(this@NovelTraditionalReadingsIndexActivity) }
        swipeRefreshLayout.addView(recyclerView)

        // Swipes are allowed left and right, and dragging is not; onMove returns false, so rows
        // never reorder.
        ItemTouchHelper(
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder,
                ) = false

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int,
                ) {
                    // The swiped row slides out at once; whatever the answer, destroyReading
                    // reassigns readings, so the row stays gone only when the server accepts the
                    // delete.
                    destroyReading(readings[viewHolder.adapterPosition])
                }
            },
        ).attachToRecyclerView(recyclerView)

        val tabBar =
            TabBar(this).apply {
                // Index 1 selects the second tab, the one labelled 閱讀 in the tests' tab order.
                selectedIndex = 1
            }
        linearLayout.addView(tabBar)

        linearLayout.addView(
            View(this).apply {
                setBackgroundColor(color.navigationBarBackground)
            },
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(65),
        )
    }

    override fun onResume() {
        super.onResume()

        // Fetching on each resume picks up readings saved while this screen was paused, such as
        // those the reader saves when it pauses.
        fetchData()
    }

    private fun fetchData() {
        // A call made while a fetch is running is dropped, not queued.
        if (isRefreshing) {
            return
        }
        isRefreshing = true

        // Requires a signed-in user: with AuthUser.current null the !! throws before any request
        // is sent.
        NovelTraditionalReading.fetch(
            mapOf("q[user_id_eq]" to AuthUser.current?.id!!),
            object : Callback<List<NovelTraditionalReading>> {
                override fun onResponse(
                    call: Call<List<NovelTraditionalReading>>,
                    response: Response<List<NovelTraditionalReading>>,
                ) {
                    // A failed answer keeps the old rows; a successful answer with no body empties
                    // the list.
                    if (response.isSuccessful) {
                        readings = response.body().orEmpty()
                    }

                    // Cleared on both success and failure, so the next pull or resume can fetch
                    // again.
                    isRefreshing = false
                }

                override fun onFailure(
                    call: Call<List<NovelTraditionalReading>>,
                    t: Throwable,
                ) {
                    isRefreshing = false
                }
            },
        )
    }

    private fun destroyReading(reading: NovelTraditionalReading) {
        // The HUD covers the screen until the delete is answered; both callbacks hide it.
        showHUD()

        reading.destroy(
            object : Callback<NovelTraditionalReading> {
                override fun onResponse(
                    call: Call<NovelTraditionalReading>,
                    response: Response<NovelTraditionalReading>,
                ) {
                    // A refused delete puts the swiped row back.
                    readings = if (response.isSuccessful) readings - reading else readings

                    hideHUD()
                }

                override fun onFailure(
                    call: Call<NovelTraditionalReading>,
                    t: Throwable,
                ) {
                    // Reassigns the unchanged list only to run didSetReadings, which rebinds the
                    // swiped row back into view.
                    readings = readings

                    hideHUD()
                }
            },
        )
    }

    private fun didSetRefreshing() {
        if (isRefreshing) {
            // A swipe already shows its own spinner.
            if (swipeRefreshLayout.isRefreshing) {
                return
            }

            // An onResume fetch or a dropped-then-retried load has no swipe spinner, so the HUD
            // shows progress instead.
            showHUD()
        } else {
            swipeRefreshLayout.isRefreshing = false

            hideHUD()
        }
    }

    private fun didSetReadings() {
        // Uses a full reload rather than per-row notifications, so any change, including putting
        // back a refused swipe, redraws every row.
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
