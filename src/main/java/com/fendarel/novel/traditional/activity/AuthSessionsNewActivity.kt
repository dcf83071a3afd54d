/*
 * Builds a phone-number login screen as a fixed five-row grouped list: app icon, app name, two
 * input rows and a login button. The country button, phone field, send button and code field are
 * created once in onCreate, and the adapter moves them into the input rows when it binds them. On
 * resume the activity fetches countries once, and the first country becomes the selection.
 * sendCode posts a verification for the phone number. verifyCode posts the typed code to that
 * verification, and createSession then posts a session with the verification id, stores the user
 * and finishes. The shared verification field links these three requests, and each request shows a
 * HUD that its callbacks hide.
 */
package com.fendarel.novel.traditional.activity

import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.AuthCountry
import com.fendarel.novel.traditional.model.AuthSession
import com.fendarel.novel.traditional.model.AuthUser
import com.fendarel.novel.traditional.model.AuthVerification
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.Cell
import com.fendarel.novel.traditional.view.ImageView
import com.fendarel.novel.traditional.view.NavigationBar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthSessionsNewActivity : BaseActivity() {
    /**
     * Empty means not loaded yet to fetchCountries, so a successful but empty response makes every
     * later resume fetch again.
     */
    private var countries: List<AuthCountry> = listOf()
    /**
     * The setter writes to countryButton, so it must not be assigned before onCreate has created
     * that button; all assignments here come from network or activity-result callbacks.
     */
    private var country: AuthCountry? = null
        set(value) {
            field = value
            didSetCountry()
        }
    /**
     * The adapter is attached before these views exist, which works because rows are bound on a
     * later layout pass, after onCreate has assigned every lateinit field.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var countryButton: MaterialButton
    private lateinit var phoneField: EditText
    private lateinit var sendButton: MaterialButton
    private lateinit var codeField: EditText

    /**
     * Null until a send succeeds, and verifyCode treats null as "no code sent yet". Each
     * successful response body replaces it, so createSession sends the id returned by the verify
     * step.
     */
    private var verification: AuthVerification? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the activity result API requires.
     */
    private val selectCountry = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::selectCountryCallback)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The navigation bar goes on top and the list fills the rest of this vertical layout.
        val contentView = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            setContentView(it)
        }

        NavigationBar(this).also {
            it.isTranslucent = true
            it.setBackgroundColor(color.systemGroupedBackground)
            contentView.addView(it)
        }

        recyclerView = BaseRecyclerView(this, BaseRecyclerView.Style.INSET_GROUPED).also {
            it.adapter = Adapter(this)
            contentView.addView(it)
        }

        countryButton = MaterialButton(this).also {
            it.background = null
            it.minHeight = dp(44)
            it.minimumHeight = dp(44)
            it.minWidth = 0
            it.minimumWidth = 0
            it.setOnClickListener { showCountries() }
            it.setPadding(0, 0, 0, 0)
            it.setTextColor(color.tint)
            it.textSize = 17f
        }

        // Weight 1 lets the phone field take the space left between the country button and the
        // send button in their shared row.
        phoneField = EditText(this).also {
            it.background = null
            it.hint = "手機號"
            it.imeOptions = EditorInfo.IME_ACTION_SEND
            it.inputType = InputType.TYPE_CLASS_PHONE
            // Only digits can be typed, so the "+" and the country code come solely from the
            // selected country.
            it.keyListener = DigitsKeyListener.getInstance("0123456789")
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { layoutParams ->
                layoutParams.setMargins(dp(15), 0, dp(15), 0)
                it.layoutParams = layoutParams
            }
            it.setHintTextColor(color.placeholderText)
            // Every editor action is handled as a send, not only IME_ACTION_SEND, and returning
            // true consumes it.
            it.setOnEditorActionListener { _, _, _ ->
                sendCode()
                true
            }
            it.textSize = 17f
        }

        sendButton = MaterialButton(this).also {
            it.background = null
            it.minHeight = dp(44)
            it.minimumHeight = dp(44)
            it.minWidth = 0
            it.minimumWidth = 0
            it.setOnClickListener { sendCode() }
            it.setPadding(0, 0, 0, 0)
            it.setSingleLine()
            it.setTextColor(color.tint)
            it.setText("發送")
            it.textSize = 17f
        }

        codeField = EditText(this).also {
            it.background = null
            it.hint = "驗證碼"
            // `+=` appends to the existing filters rather than replacing them, so input is cut at
            // 6 characters.
            it.filters += InputFilter.LengthFilter(6)
            it.imeOptions = EditorInfo.IME_ACTION_DONE
            it.inputType = InputType.TYPE_CLASS_NUMBER
            it.keyListener = DigitsKeyListener.getInstance("0123456789")
            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            it.setHintTextColor(color.placeholderText)
            it.setOnEditorActionListener { _, _, _ ->
                verifyCode()
                true
            }
            it.textSize = 17f
        }
    }

    /**
     * Runs again on return from the country picker, but fetchCountries returns at once after a
     * non-empty list has loaded.
     */
    override fun onResume() {
        super.onResume()
        fetchCountries()
    }

    private fun fetchCountries() {
        if (countries.isNotEmpty()) {
            return
        }
        showHUD()
        AuthCountry.fetch(object : Callback<List<AuthCountry>> {
            override fun onResponse(call: Call<List<AuthCountry>>, response: Response<List<AuthCountry>>) {
                if (response.isSuccessful) {
                    // A null body is stored as an empty list.
                    countries = response.body() ?: listOf()
                    // An empty list or a null body leaves the country unset until the next resume.
                    countries.firstOrNull()?.let { country = it }
                }
                hideHUD()
            }

            override fun onFailure(call: Call<List<AuthCountry>>, t: Throwable) {
                hideHUD()
            }
        })
    }

    private fun didSetCountry() {
        // A country with code 886 shows "+886", and a null country shows "+null".
        countryButton.text = "+${country?.code}"
    }

    private fun showCountries() {
        // The picker gets the full list and the current selection, and its result arrives in
        // selectCountryCallback through selectCountry.
        showActivity(AuthCountriesIndexActivity::class.java, mapOf("countries" to countries, "country" to country), selectCountry)
    }

    private fun selectCountryCallback(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen country as a JSON string under the "country" extra,
            // and assigning it runs the setter, which relabels the button.
            country = Gson().fromJson(result.data?.getStringExtra("country"), AuthCountry::class.java)
        }
    }

    /**
     * Called only after a session is created, so the next visit to this screen starts without a
     * pending verification.
     */
    private fun resetVerification() {
        codeField.isEnabled = false
        codeField.text = null
        verification = null
    }

    private fun sendCode() {
        // A disabled button is used as a guard so that neither the IME action nor a tap can start
        // a send.
        if (!sendButton.isEnabled) {
            return
        }
        // Focus is cleared from the input inside the list before the HUD covers the screen.
        recyclerView.clearFocus()
        showHUD()
        // With code 886 and digits 912345678 the phone sent is "886912345678"; with code 86 it is
        // "912345678"; an empty field sends "" whatever the country.
        AuthVerification().save(
            mapOf("auth_verification" to mapOf(
                // Numbers with country code 86 are sent without the code prefix
                "phone" to if (phoneField.text.toString() == "") "" else if (country?.code == 86) "${phoneField.text}" else "${country?.code}${phoneField.text}",
                "country_id" to "${country?.id}"
            )),
            object : Callback<AuthVerification> {
                override fun onResponse(call: Call<AuthVerification>, response: Response<AuthVerification>) {
                    if (response.isSuccessful) {
                        verification = response.body()
                        // The number and the send button are locked so the code belongs to this
                        // number; this also makes later sendCode calls return early until
                        // createSession re-enables the button.
                        phoneField.isEnabled = false
                        sendButton.isEnabled = false
                        codeField.isEnabled = true
                        codeField.text = null
                        codeField.requestFocus()
                    }
                    hideHUD()
                }

                override fun onFailure(call: Call<AuthVerification>, t: Throwable) {
                    hideHUD()
                }
            }
        )
    }

    private fun verifyCode() {
        // If no code has been sent yet, a login tap or the Done action sends one instead.
        if (verification == null) {
            sendCode()
            return
        }
        recyclerView.clearFocus()
        showHUD()
        // The code is saved onto the existing verification, so the server checks it against the
        // number sent earlier.
        verification?.save(
            mapOf("auth_verification" to mapOf(
                "code_confirmation" to "${codeField.text}"
            )),
            object : Callback<AuthVerification> {
                override fun onResponse(call: Call<AuthVerification>, response: Response<AuthVerification>) {
                    if (response.isSuccessful) {
                        // The HUD stays visible on success because createSession hides it when the
                        // session request ends.
                        verification = response.body()
                        createSession()
                    } else {
                        hideHUD()
                    }
                }

                override fun onFailure(call: Call<AuthVerification>, t: Throwable) {
                    hideHUD()
                }
            }
        )
    }

    /**
     * It relies on the verification id from the verify response, and a null body there would send
     * "null".
     */
    private fun createSession() {
        AuthSession().save(
            mapOf("auth_session" to mapOf(
                "verification_id" to "${verification?.id}"
            )),
            object : Callback<AuthSession> {
                override fun onResponse(call: Call<AuthSession>, response: Response<AuthSession>) {
                    if (response.isSuccessful) {
                        // A successful response with a null body leaves AuthUser.current null.
                        AuthUser.current = response.body()?.user
                        // The fields are returned to their starting state before the activity
                        // finishes.
                        resetVerification()
                        phoneField.isEnabled = true
                        phoneField.text = null
                        sendButton.isEnabled = true
                        finish()
                    }
                    hideHUD()
                }

                override fun onFailure(call: Call<AuthSession>, t: Throwable) {
                    hideHUD()
                }
            }
        )
    }

    /**
     * The adapter has a fixed layout of five rows and is its own click listener, handing row taps
     * to onItemClick.
     */
    class Adapter(private val activity: AuthSessionsNewActivity) : RecyclerView.Adapter<Adapter.ViewHolder>(), AdapterView.OnItemClickListener {
        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener { view ->
                    if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, view, adapterPosition, itemId)
                }
            }
        }

        enum class ViewType {
            APP_ICON_CELL,
            APP_NAME_CELL,
            INPUT_CELL,
            CREATE_CELL;

            companion object {
                /**
                 * This maps an ordinal from getItemViewType back to its entry; an ordinal outside
                 * 0..3 throws.
                 */
                operator fun invoke(ordinal: Int) = entries[ordinal]
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(Cell(activity), this)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // onCreateViewHolder ignores viewType and always builds a plain Cell, so every kind of
            // row is configured entirely here during binding, after the views of its last binding
            // are removed.
            (holder.itemView as Cell).removeAllViews()
            when (ViewType(getItemViewType(position))) {
                ViewType.APP_ICON_CELL -> {
                    (holder.itemView as Cell).also { view ->
                        view.gravity = Gravity.CENTER
                        view.setBackgroundColor(Color.TRANSPARENT)
                        ImageView(activity).also {
                            it.setImageResource(R.mipmap.ic_launcher)
                            view.addView(it, view.dp(115), view.dp(115))
                        }
                    }
                }
                ViewType.APP_NAME_CELL -> {
                    (holder.itemView as Cell).also { view ->
                        view.gravity = Gravity.CENTER
                        view.setBackgroundColor(Color.TRANSPARENT)
                        TextView(activity).also {
                            it.setTextColor(view.color.label)
                            it.text = activity.getString(R.string.app_name)
                            it.textSize = 28f
                            view.addView(it)
                        }
                    }
                }
                ViewType.INPUT_CELL -> {
                    (holder.itemView as Cell).also { view ->
                        (LinearLayout.LayoutParams(view.layoutParams)).also {
                            // Position 2 gets a 35dp top margin and position 3 gets 0, so the two
                            // input rows touch and read as one group; only positions 2 and 3 reach
                            // this index.
                            it.setMargins(view.dp(16), listOf(view.dp(35), 0)[position - 2], view.dp(16), 0)
                            view.layoutParams = it
                        }
                        view.outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(outlineView: View, outline: Outline) {
                                // Round only the outer corners of the grouped input rows
                                val radius = view.dp(10)
                                // The first row's rectangle is stretched by the radius below the
                                // view so only its top corners show rounded; the second is
                                // stretched above, so only its bottom corners do.
                                if (holder.adapterPosition == 2) {
                                    outline.setRoundRect(0, 0, outlineView.width, outlineView.height + radius, radius.toFloat())
                                } else {
                                    outline.setRoundRect(0, -radius, outlineView.width, outlineView.height, radius.toFloat())
                                }
                            }
                        }
                        view.setBackgroundColor(view.color.secondarySystemGroupedBackground)
                        view.setPadding(view.dp(16), 0, view.dp(16), 0)
                        // Rows 2 and 3 hold the activity's own input views rather than fresh ones,
                        // so the text typed there survives rebinding.
                        if (position == 2) {
                            // The same countryButton, phoneField and sendButton instances are
                            // moved to whichever cell is bound at position 2. A view can only have
                            // one parent, so they leave the cell that held them first.
                            for (it in listOf<TextView>(activity.countryButton, activity.phoneField, activity.sendButton)) {
                                (it.parent as? ViewGroup)?.removeView(it)
                                view.addView(it)
                            }
                        } else if (position == 3) {
                            (activity.codeField.parent as? ViewGroup)?.removeView(activity.codeField)
                            view.addView(activity.codeField)
                        }
                    }
                }
                ViewType.CREATE_CELL -> {
                    (holder.itemView as Cell).also { view ->
                        view.gravity = Gravity.CENTER
                        (LinearLayout.LayoutParams(view.layoutParams)).also {
                            // The 35dp top and bottom margins set the login button apart from the
                            // input group and from the end of the list.
                            it.setMargins(view.dp(16), view.dp(35), view.dp(16), view.dp(35))
                            view.layoutParams = it
                        }
                        view.outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(outlineView: View, outline: Outline) {
                                outline.setRoundRect(0, 0, outlineView.width, outlineView.height, view.dp(10).toFloat())
                            }
                        }
                        view.setBackgroundColor(view.color.tint)
                        TextView(activity).also {
                            it.setTextColor(Color.WHITE)
                            it.text = "登入"
                            it.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                            it.textSize = 17f
                            view.addView(it)
                        }
                    }
                }
            }
        }

        /**
         * Positions 0 and 1 map to the icon and name, 2 and 3 to inputs, and 4 (anything else) to
         * the login button.
         */
        override fun getItemViewType(position: Int) = when (position) {
            0 -> ViewType.APP_ICON_CELL.ordinal
            1 -> ViewType.APP_NAME_CELL.ordinal
            2, 3 -> ViewType.INPUT_CELL.ordinal
            else -> ViewType.CREATE_CELL.ordinal
        }

        /**
         * Only the login row reacts to a tap. position comes from adapterPosition; a tap while it is
         * NO_POSITION (-1) does not reach here.
         */
        override fun onItemClick(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when (ViewType(getItemViewType(position))) {
                ViewType.CREATE_CELL -> activity.verifyCode()
                else -> {}
            }
        }

        /**
         * The count is fixed at 5 and must match the position mapping in getItemViewType.
         */
        override fun getItemCount() = 5
    }
}
