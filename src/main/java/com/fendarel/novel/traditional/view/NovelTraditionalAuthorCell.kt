/*
 * Shows one author row: the author's photo and name on the left, a vertical list of that author's
 * top books in the middle, and a chevron at the end. Setting author passes it to the author view
 * and tells the nested list to rebind. The adapter keeps no copy of the books; it reads
 * author.top_books from the cell each time it counts, binds or handles a click. A tap on a book
 * row goes from the holder's click listener to the adapter's onItemClick, which asks the hosting
 * BaseActivity to show that book.
 */
package com.fendarel.novel.traditional.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.activity.BaseActivity
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor

/**
 * 名家行视图，显示名家及其代表作品
 *
 * @param context 视图上下文
 */
class NovelTraditionalAuthorCell(context: Context) : Cell(context) {
    /**
     * Every assignment, including null, refreshes both the author view and the book list; a null
     * author leaves the list with zero rows.
     */
    internal var author: NovelTraditionalAuthor? = null
        set(value) {
            field = value
            didSetAuthor()
        }
    private val authorView = NovelTraditionalAuthorView(context)
    private val booksView = RecyclerView(context)

    init {
        // 初始化视图
        setPadding(dp(16), dp(10), dp(8), dp(10))
        // This replaces the layout params the author view set in its own init, and adds a 40 right
        // margin as a gap before the book list.
        authorView.layoutParams = MarginLayoutParams(dp(110), LayoutParams.WRAP_CONTENT).apply {
            rightMargin = dp(40)
        }
        addView(authorView)
        // The adapter keeps a reference to this cell, not a copy of the data, so the list stays in
        // step with author only through didSetAuthor.
        booksView.adapter = Adapter(this)
        booksView.layoutManager = LinearLayoutManager(context)
        // Weight 1 lets the book list take the width left between the author view and the chevron.
        booksView.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f)
        addView(booksView)
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_baseline_chevron_right_24) })
    }

    /**
     * 设置新的名家实例后，重新显示内容
     */
    private fun didSetAuthor() {
        authorView.author = author
        // Required because the adapter has no data of its own; without this call the rows would
        // keep showing the previous author's books.
        booksView.adapter?.notifyDataSetChanged()
    }

    /**
     * 作品列表适配器
     *
     * @param authorCell 名家 Cell 实例
     */
    class Adapter(private val authorCell: NovelTraditionalAuthorCell) : RecyclerView.Adapter<Adapter.ViewHolder>(),
        AdapterView.OnItemClickListener {

        /**
         * The adapter is passed in as the click listener, so taps on any row reach onItemClick
         * below.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // 创建新的视图
            return ViewHolder(NovelTraditionalAuthorBookCell(authorCell.context), this)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // 替换当前视图内容
            (holder.itemView as NovelTraditionalAuthorBookCell).book = authorCell.author?.top_books?.get(position) }

        /**
         * A null author or a null top_books gives 0 rows, so onBindViewHolder is never called
         * without a list to read.
         */
        override fun getItemCount(): Int {
            // 返回作品数量
            return authorCell.author?.top_books?.size ?: 0
        }

        /**
         * Does nothing unless the context is a BaseActivity. The position indexes top_books as it
         * is at the time of the tap.
         */
        override fun onItemClick(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // 显示作品内容页
            (authorCell.context as? BaseActivity)?.showBook(authorCell.author?.top_books?.get(position))
        }

        /**
         * 作品视图持有者
         *
         * @param view 作品视图实例
         * @param listener 作品选择监听事件
         */
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) : RecyclerView.ViewHolder(view) {
            init {
                // 设置选择事件监听
                view.setOnClickListener {
                    // The parent argument is always null here. The position is the holder's
                    // adapter position at the moment of the click; while the list updates after a
                    // new author it is NO_POSITION, and the tap does nothing.
                    if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId)
                }
            }
        }
    }
}
