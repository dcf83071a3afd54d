/*
 * Shows a screen stacked top to bottom: a title bar, a pull-to-refresh list of authors, a WebView
 * running the app's own site, a tab bar and a banner ad. Pulling the list calls fetchData, which
 * sets isRefreshing; that setter shows or hides progress through didSetRefreshing, and the nested
 * Adapter reads the fetched authors and puts a header row before them. The page can call the
 * WebAppInterface methods under the name Android. The back button asks the page's goBack() whether
 * to stay. File picks the page requests leave through fileChooser and come back in
 * fileChooserCallback.
 */
package com.fendarel.novel.traditional.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.manager.DownloadManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ironsource.mediationsdk.IronSource
import com.fendarel.novel.traditional.BuildConfig
import com.fendarel.novel.traditional.R
import com.fendarel.novel.traditional.model.NovelTraditionalAuthor
import com.fendarel.novel.traditional.view.BaseRecyclerView
import com.fendarel.novel.traditional.view.HeaderView
import com.fendarel.novel.traditional.view.NavigationBar
import com.fendarel.novel.traditional.view.NovelTraditionalAuthorCell
import com.fendarel.novel.traditional.view.TabBar

import kotlin.random.Random

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NovelTraditionalCategoriesShowActivity : BaseActivity() {
    /**
     * Replaced as a whole on each successful fetch; the adapter indexes into it with an offset of
     * one for the header row.
     */
    private var authors = listOf<NovelTraditionalAuthor>()
    /**
     * True while a fetch is in flight, so fetchData drops a second pull; every assignment runs
     * didSetRefreshing to update the spinner and HUD.
     */
    private var isRefreshing = false
        set(value) { field = value; didSetRefreshing() }

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until the chooser
     * result arrives, and is cleared once answered.
     */
    private var filePathCallbackVar: ValueCallback<Array<Uri>>? = null

    /**
     * Registered as a property initialiser so it exists before the activity is started, which the
     * activity result API requires.
     */
    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            fileChooserCallback(activityResult)
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linearLayout = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            setContentView(it)
        }

        val navigationBar = NavigationBar(this).apply {
            hidesBackButton = true
            title = "圖書館"
        }
        linearLayout.addView(navigationBar)

        swipeRefreshLayout = SwipeRefreshLayout(this).also {
            it.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
            )
            // The list is filled only when the user pulls; fetchData is called from nowhere else
            // in this class.
            it.setOnRefreshListener {
                fetchData()
            }
            recyclerView = BaseRecyclerView(this).apply {
                adapter = Adapter(this@NovelTraditionalCategoriesShowActivity)
            }
            it.addView(recyclerView)
            linearLayout.addView(it)
        }


        val tabBar = TabBar(this).apply {
            selectedIndex = 0
        }

        webView = WebView(this).apply {

            // Exposes WebAppInterface to the page's scripts as the global object Android.
            addJavascriptInterface(WebAppInterface(this@NovelTraditionalCategoriesShowActivity), "Android")
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(color.systemBackground)
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    filePathCallbackVar = filePathCallback
                    // Returning true tells the WebView the app will answer the callback, which
                    // fileChooserCallback does once the chooser activity returns.
                    return fileChooser.launch(fileChooserParams?.createIntent()).let { true }
                }
            }
            webViewClient = object : WebViewClient() {
                // Links to any host other than the app's own site open externally
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val linkHost = request.url.host?.lowercase()
                    val siteHost = Uri.parse(getString(R.string.base_url)).host?.lowercase()
                    // False lets the WebView load same-site links itself; true means the link was
                    // handled here. Both hosts are lowercased, so a host differing only in letter
                    // case still counts as the site.
                    return if (linkHost == siteHost) {
                        false
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        // A link that no installed app opens does nothing.
                        try {
                            this@NovelTraditionalCategoriesShowActivity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                        true
                    }
                }
            }
            // The random _t value makes the requested URL differ on each launch.
            loadUrl("${getString(R.string.base_url)}/app/?_t=${Random.nextInt()}")
            linearLayout.addView(this)
        }
        linearLayout.addView(tabBar)

        onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page's goBack() result arrives as a JSON-encoded string; only the literal
                // false sends the task to the background, and any other result, including null
                // when the function is missing, leaves the screen as it is.
                webView.evaluateJavascript("goBack()") { js ->
                    if (js == "false") {
                        moveTaskToBack(true)
                    }
                }
            }
        })

        AdView(this).also {
            it.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            // Width in dp is pixels divided by density, truncated: 1080 px at density 2.75 gives
            // 392.72, so the banner is sized for 392 dp.
            it.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()))
            it.setBackgroundColor(color.navigationBarBackground)
            it.loadAd(AdRequest.Builder().build())
            linearLayout.addView(it, LinearLayout.LayoutParams.MATCH_PARENT, dp(65))
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only while this activity is in the foreground; onPause clears the
        // flag, and the IronSource calls are paired the same way.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        IronSource.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        IronSource.onPause(this)
    }

    @Suppress("DEPRECATION")
    private fun fileChooserCallback(activityResult: ActivityResult) {
        when (activityResult.resultCode) {
            Activity.RESULT_OK -> {
                // parseResult turns the returned intent into the Uri array the WebView expects.
                filePathCallbackVar?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        activityResult.resultCode,
                        activityResult.data
                    )
                )
                // Clearing the field keeps a later result from reaching a callback that was
                // already answered.
                this.filePathCallbackVar = null
            }
            else -> {
                // The WebView needs an answer even when the chooser is cancelled
                filePathCallbackVar?.onReceiveValue(null)
                this.filePathCallbackVar = null
            }
        }
    }


    private fun fetchData() {
        if (isRefreshing) {
            return
        }

        // Set before the request so a second pull during the call returns at the guard above.
        isRefreshing = true

        val queries = mutableMapOf<String, Any>().also {
            it["q[category_id_eq]"] = 7
        }
        NovelTraditionalAuthor.fetch(queries, object : Callback<List<NovelTraditionalAuthor>> {
            override fun onResponse(
                call: Call<List<NovelTraditionalAuthor>>,
                response: Response<List<NovelTraditionalAuthor>>
            ) {
                if (response.isSuccessful) {
                    // A null body empties the list, while an unsuccessful response keeps the
                    // previous one.
                    authors = response.body() ?: listOf()
                    recyclerView.adapter?.notifyItemRangeChanged(0, authors.count())
                }

                // Reset on every path, failure included, so the next pull can fetch again.
                isRefreshing = false
            }

            override fun onFailure(call: Call<List<NovelTraditionalAuthor>>, t: Throwable) {
                isRefreshing = false
            }
        })
    }

    private fun didSetRefreshing() {
        if (isRefreshing) {
            // A pull already shows the SwipeRefreshLayout spinner, so the HUD appears only when
            // that spinner is not running.
            if (!swipeRefreshLayout.isRefreshing) {
                showHUD()
            }
        } else {
            // Both indicators are cleared, since the code does not track which one was shown.
            swipeRefreshLayout.isRefreshing = false
            hideHUD()
        }
    }

    /**
     * Row 0 is always the header and row n binds authors[n - 1]; with 3 authors there are 4 rows
     * and row 2 binds authors[1].
     */
    class Adapter(private val activity: NovelTraditionalCategoriesShowActivity): RecyclerView.Adapter<Adapter.ViewHolder>(), AdapterView.OnItemClickListener {

        class ViewHolder(view: View, listener: AdapterView.OnItemClickListener): RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener {
                    // adapterPosition is NO_POSITION while a holder is being removed or not yet
                    // laid out, so such clicks are dropped; the parent view passed on is null.
                    if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClick(null, it, adapterPosition, itemId)
                }
            }
        }

        enum class ViewType {
            AUTHORS_HEADER,
            AUTHORS_CELL;

            companion object {
                /**
                 * Maps the Int view type back to the enum; getItemViewType returns ordinals, so
                 * the two must stay in step.
                 */
                operator fun invoke(ordinal: Int): ViewType = values()[ordinal]
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = when (ViewType(viewType)) {
                ViewType.AUTHORS_HEADER -> HeaderView(activity).also {
                    it.textView.text = "作者"
                }
                ViewType.AUTHORS_CELL -> NovelTraditionalAuthorCell(activity)
            }
            return ViewHolder(view, this)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (ViewType(getItemViewType(position))) {
                ViewType.AUTHORS_HEADER -> {

                }
                ViewType.AUTHORS_CELL -> {
                    val cell = holder.itemView as NovelTraditionalAuthorCell

                    // The minus one skips the header row.
                    val author = activity.authors[position - 1]
                    cell.author = author
                }
            }
        }

        override fun getItemCount(): Int {
            return 1 + activity.authors.count()
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) ViewType.AUTHORS_HEADER.ordinal else ViewType.AUTHORS_CELL.ordinal
        }

        override fun onItemClick(
            parentView: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Header taps fall through to the empty branch.
            when (ViewType(getItemViewType(position))) {
                ViewType.AUTHORS_CELL -> {
                    val author = activity.authors[position - 1]
                    activity.showAuthor(author)
                }
                else -> {}
            }

        }
    }

    private class WebAppInterface(private val activity: Activity) {

        @JavascriptInterface
        fun packageName(): String = activity.packageName

        @JavascriptInterface
        fun shareText(text: String) {
            ShareCompat.IntentBuilder(activity)
                .setText(text)
                .setType("text/plain")
                .startChooser()
        }

        @JavascriptInterface
        fun versionCode(): Int = BuildConfig.VERSION_CODE

        @JavascriptInterface
        fun versionName(): String = BuildConfig.VERSION_NAME

        // Only an apk on the app's own site is downloaded, whatever script or frame asks.
        @JavascriptInterface
        fun updateApp(url: String, isForced: Boolean) {
            if (Uri.parse(url).host?.lowercase() != Uri.parse(activity.getString(R.string.base_url)).host?.lowercase()) {
                return
            }
            DownloadManager.getInstance(activity).apply {
                // The file is named after the package, and isForced decides whether the update
                // configuration marks the upgrade as forced.
                apkName = "${activity.packageName}.apk"
                apkUrl = url
                configuration = UpdateConfiguration().also {
                    it.forcedUpgrade = isForced
                }
                smallIcon = R.mipmap.ic_launcher
            }.download()
        }
    }
}
