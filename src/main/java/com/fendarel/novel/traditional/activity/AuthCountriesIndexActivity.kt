/*
 * Lets the user choose one country from a list passed in as JSON and hands the choice back to the
 * screen that started it. onCreate decodes the "countries" array and the currently chosen
 * "country" from the intent extras into two fields, then builds a navigation bar over a recycler
 * view whose Adapter reads both fields back from the activity. A tap on a row goes from the
 * holder's click listener to the adapter's onItemClick. That method sets RESULT_OK with the row's
 * country serialized again as JSON and finishes the screen.
 */
package com.fendarel.novel.traditional.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.fendarel.novel.traditional.model.AuthCountry
import com.fendarel.novel.traditional.view.AuthCountriesIndexCell
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.NavigationBar

/**
 * Picks a country from the "countries" extra; the tapped one goes back as JSON in "country".
 */
class AuthCountriesIndexActivity : BaseActivity() {
    class Adapter(
        private val activity: AuthCountriesIndexActivity,
    ) :
        RecyclerView.Adapter<Adapter.ViewHolder>(),
        AdapterView.OnItemClickListener {
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) :
            RecyclerView.ViewHolder(view) {
            init {
                // The position check drops a tap on a row whose place in the data is not known, as
                // after a data change and before the next layout, so no stale index reaches
                // countries.
                view.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId) }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cell = holder.itemView as AuthCountriesIndexCell
            val country = activity.countries[position]
            // A row reads as the title, a space, then a plus before the code, for example "台灣
            // +886"; the sign-in tests tap rows by this exact text.
            cell.textView.text = "${country.title} +${country.code}"
            // Only the country chosen when the list opened is checked.
            cell.checkmark.visibility = if (country == activity.country) View.VISIBLE else View.INVISIBLE
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ) = ViewHolder(AuthCountriesIndexCell(activity), this)

        override fun getItemCount() = activity.countries.size

        override fun onItemClick(
            parentView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            activity.setResult(
                Activity.RESULT_OK,
                Intent().putExtra("country", Gson().toJson(activity.countries[position])),
            )
            activity.finish()
        }
    }

    private var countries: List<AuthCountry> = listOf()

    private var country: AuthCountry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
        setContentView(linearLayout)

        linearLayout.addView(
            NavigationBar(this).apply {
                title = "國家或地區"
            },
        )

        // fromJson returns null for a missing extra, so the list falls back to empty instead of
        // failing.
        countries = Gson().fromJson(intent.getStringExtra("countries"), Array<AuthCountry>::class.java)?.toList() ?: listOf()
        // Stays null when no "country" extra is given, and then no row shows a checkmark; rows are
        // compared to it with ==, so the checkmark depends on how AuthCountry defines equality.
        country = Gson().fromJson(intent.getStringExtra("country"), AuthCountry::class.java)

        linearLayout.addView(
            BaseRecyclerView(this).apply { adapter = Adapter(this@AuthCountriesIndexActivity) },
        )
    }
}
