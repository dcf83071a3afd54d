/*
 * Shows the account screen as a grouped list with a user row, two about rows and, only while
 * AuthUser.current is set, a sign-out row. onResume and pull-to-refresh both call fetchData, which
 * reloads the current user. The isRefreshing setter drives the pull spinner and the HUD, and the
 * user setter redraws the whole list. The nested Adapter reads activity.user and sends taps back
 * into the activity: sign in, open an about page, or destroy the session. Each network request
 * shows a HUD first and hides it in both its success and failure callbacks.
 */
package com.fendarel.novel.traditional.activity

import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fendarel.novel.traditional.model.AuthSession
import com.fendarel.novel.traditional.model.AuthUser
import com.fendarel.novel.traditional.model.NovelTraditionalAbout
import com.fendarel.novel.traditional.view.AuthUsersShowAboutCell
import com.fendarel.novel.traditional.view.AuthUsersShowSignOutCell
import com.fendarel.novel.traditional.view.AuthUsersShowUserCell
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.TabBar
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthUsersShowActivity : BaseActivity() {
    /**
     * Builds rows from the activity's state and handles their taps, so every change to that state
     * must be followed by a notifyDataSetChanged call from the activity.
     */
    class Adapter(
        private val activity: AuthUsersShowActivity,
    ) :
        RecyclerView.Adapter<Adapter.ViewHolder>(),
        AdapterView.OnItemClickListener {
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) :
            RecyclerView.ViewHolder(view) {
            init {
                // Reports the position at click time rather than at bind time, so rows moved by
                // notifyDataSetChanged still resolve correctly; before the next layout the position
                // is NO_POSITION, and such a tap does nothing.
                view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId) }
            }
        }

        /**
         * The ordinals double as the integer view types that RecyclerView passes around.
         */
        enum class ViewType {
            USER_CELL,
            ABOUT_CELL,
            SIGN_OUT_CELL;

            companion object {
                /**
                 * Turns an ordinal back into its enum; an ordinal outside 0..2 throws, but only
                 * getItemViewType produces these values.
                 */
                operator fun invoke(ordinal: Int) = values()[ordinal]
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (ViewType(getItemViewType(position))) {
                ViewType.USER_CELL -> {
                    val userCell = holder.itemView as AuthUsersShowUserCell
                    userCell.user = activity.user
                }
                ViewType.ABOUT_CELL -> {
                    val aboutCell = holder.itemView as AuthUsersShowAboutCell
                    // Rows 1 and 2 select list entries 0 and 1 through position - 1.
                    aboutCell.textView.text = listOf(
                        "\u4f7f\u7528\u689d\u6b3e",
                        "\u96b1\u79c1\u653f\u7b56",
                    )[position - 1]

                    // Round only the outer corners of the two-cell group
                    aboutCell.outlineProvider =
                        object : ViewOutlineProvider() {
                            override fun getOutline(
                                view: View?,
                                outline: Outline?,
                            ) {
                                // Row 1 extends its rect radius below the view, so only its top
                                // corners show as rounded. Row 2 starts radius above the view, so
                                // only its bottom corners are rounded. With a 10 dp radius
                                // converting to 27 px and a height of 132 px, row 1 gets 0..159
                                // and row 2 gets -27..132.
                                val radius = activity.dp(10)
                                val tops = listOf(0, -radius)
                                val bottomExtensions = listOf(radius, 0)
                                val top = tops[holder.position - 1]
                                val bottom = (view?.height ?: 0) + bottomExtensions[holder.position - 1]
                                outline?.setRoundRect(0, top, view?.width ?: 0, bottom, radius.toFloat())
                            }
                        }
                }
                ViewType.SIGN_OUT_CELL -> {}
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ) = when (ViewType(viewType)) {
            ViewType.USER_CELL -> AuthUsersShowUserCell(activity)

            ViewType.ABOUT_CELL -> AuthUsersShowAboutCell(activity)

            ViewType.SIGN_OUT_CELL -> AuthUsersShowSignOutCell(activity)
        }.let {
            ViewHolder(it, this)
        }

        /**
         * The count is 3 when signed out and 4 when signed in, with the sign-out row at position
         * 3. It is re-read on each notifyDataSetChanged.
         */
        override fun getItemCount() = 3 + if (AuthUser.current != null) 1 else 0

        override fun getItemViewType(position: Int) =
            when (position) {
                0 -> ViewType.USER_CELL
                1, 2 -> ViewType.ABOUT_CELL
                else -> ViewType.SIGN_OUT_CELL
            }.ordinal

        override fun onItemClick(
            parentView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            // Maps the tapped position back to its row kind through the same mapping used for
            // binding.
            when (ViewType(getItemViewType(position))) {
                ViewType.USER_CELL -> {
                    // A tap on the user row does nothing while a user is signed in.
                    if (AuthUser.current == null) {
                        activity.signIn()
                    }
                }
                // The position, 1 or 2, is used directly as the about page id.
                ViewType.ABOUT_CELL -> activity.showAbout(position)
                ViewType.SIGN_OUT_CELL -> {
                    activity.showHUD()

                    AuthSession().destroy(
                        object : Callback<AuthSession> {
                            override fun onResponse(
                                call: Call<AuthSession>,
                                response: Response<AuthSession>,
                            ) {
                                if (response.isSuccessful) {
                                    // Clearing AuthUser.current before setting activity.user
                                    // matters, because that setter triggers notifyDataSetChanged.
                                    // getItemCount must already see no user so that the sign-out
                                    // row is dropped.
                                    AuthUser.current = null
                                    activity.user = null
                                }

                                // The HUD is hidden after any response, so a failed sign-out
                                // leaves the user and the list unchanged.
                                activity.hideHUD()
                            }

                            override fun onFailure(
                                call: Call<AuthSession>,
                                t: Throwable,
                            ) {
                                activity.hideHUD()
                            }
                        },
                    )
                }
            }
        }
    }

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var recyclerView: RecyclerView

    /**
     * Every assignment calls didSetRefreshing, which syncs the spinner and the HUD.
     */
    private var isRefreshing: Boolean = false
        set(value) {
            field = value

            didSetRefreshing()
        }
    /**
     * Every assignment redraws the list, even when the value has not changed.
     */
    private var user: AuthUser? = null
        set(value) {
            field = value

            didSetUser()
        }

    /**
     * Stacks the navigation bar, the refreshable list, the tab bar and a 65 dp bottom strip
     * vertically.
     */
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
                isTranslucent = true
                setBackgroundColor(color.systemGroupedBackground)
                title = "\u5e33\u6236"
            }
        linearLayout.addView(navigationBar)

        swipeRefreshLayout =
            SwipeRefreshLayout(this).apply {
                // A weight of 1 gives the list all the height left between the bars.
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f,
                    )
                setOnRefreshListener { fetchData() }
            }
        linearLayout.addView(swipeRefreshLayout)

        recyclerView =
            BaseRecyclerView(this, BaseRecyclerView.Style.INSET_GROUPED).apply { adapter = Adapter(this@AuthUsersShowActivity) }
        swipeRefreshLayout.addView(recyclerView)

        val tabBar =
            TabBar(this).apply {
                selectedIndex = 2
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

        fetchData()
    }

    /**
     * When signed out, it clears the user and stops any pull spinner without making a request.
     * When signed in, the isRefreshing flag keeps a second fetch from starting while one is in
     * flight.
     */
    private fun fetchData() {
        if (AuthUser.current == null) {
            user = null
            swipeRefreshLayout.isRefreshing = false

            return
        }

        if (isRefreshing) {
            return
        }
        isRefreshing = true

        AuthUser.current?.fetch(
            object : Callback<AuthUser> {
                override fun onResponse(
                    call: Call<AuthUser>,
                    response: Response<AuthUser>,
                ) {
                    // A 401 response treats the session as gone and clears both references. Other
                    // error codes leave the shown user as it was.
                    if (response.isSuccessful) {
                        user = response.body()
                    } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        user = null
                        AuthUser.current = null
                    }

                    // This is reset on every response path, so a later pull or resume can fetch
                    // again.
                    isRefreshing = false
                }

                override fun onFailure(
                    call: Call<AuthUser>,
                    t: Throwable,
                ) {
                    isRefreshing = false
                }
            },
        )
    }

    /**
     * If a pull gesture started the refresh, the swipe spinner is already showing and no HUD is
     * added. A refresh started from onResume shows the HUD instead. Finishing the refresh stops
     * both.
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

    private fun didSetUser() {
        // Redraws every row, because both the user row's content and the row count can change.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * On success, it opens TextViewActivity with the page's name and content as the title and text
     * extras. showActivity drops null values, so a null body opens the screen with no extras.
     */
    private fun showAbout(position: Int) {
        showHUD()

        val about =
            NovelTraditionalAbout().apply {
                id = position
            }
        about.fetch(
            object : Callback<NovelTraditionalAbout> {
                override fun onResponse(
                    call: Call<NovelTraditionalAbout>,
                    response: Response<NovelTraditionalAbout>,
                ) {
                    if (response.isSuccessful) {
                        showActivity(
                            TextViewActivity::class.java,
                            mapOf(
                                "title" to response.body()?.name,
                                "text" to response.body()?.content,
                            ),
                        )
                    }

                    hideHUD()
                }

                override fun onFailure(
                    call: Call<NovelTraditionalAbout>,
                    t: Throwable,
                ) {
                    hideHUD()
                }
            },
        )
    }
}
