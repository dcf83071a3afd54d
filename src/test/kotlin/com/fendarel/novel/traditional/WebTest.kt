/*
 * Drives the library screen's WebView through Robolectric shadows: its settings and link routing,
 * the JavaScript bridge named Android, the app update download, the file chooser, back navigation,
 * and what resume and pause change. Each test launches the activity anew through openLibrary and
 * reads outcomes from the intents the shadows record as started.
 */
package com.fendarel.novel.traditional

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.fendarel.novel.traditional.activity.NovelTraditionalCategoriesShowActivity
import com.google.android.gms.ads.AdView
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class WebTest : AppTest() {
    /**
     * Set only by openLibrary, which each test must call before touching webView.
     */
    private lateinit var activity: NovelTraditionalCategoriesShowActivity

    /**
     * A getter, so every read searches the current view tree and fails unless it holds exactly one
     * WebView.
     */
    private val webView get() = activity.views().filterIsInstance<WebView>().single()

    private fun openLibrary() {
        activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * Calls the bridge as the page's JavaScript does, by name.
     */
    private fun callBridge(name: String, vararg arguments: Any): Any? {
        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        // Finds the method by name alone, so two public overloads with that name would make single
        // fail; arguments are passed boxed and must match the parameter types.
        return bridge.javaClass.methods.single { it.name == name }.apply { isAccessible = true }.invoke(bridge, *arguments)
    }

    /**
     * Only the URL varies; the rest is a fixed main-frame GET with a gesture and no headers.
     */
    private fun request(url: String) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)

            override fun isForMainFrame() = true

            override fun isRedirect() = false

            override fun hasGesture() = true

            override fun getMethod() = "GET"

            override fun getRequestHeaders() = mapOf<String, String>()
        }

    @Test
    fun thePageRunsScriptsAndKeepsOnlyItsOwnLinks() {
        openLibrary()
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // false keeps the app's own local page in the WebView; true for an outside URL means the
        // client handled it, here by starting ACTION_VIEW.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request("http://localhost:3000/app/books/1")))
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://example.com/news")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/news"), intent.data)
    }

    @Test
    fun theBridgeTellsTheAppAndShares() {
        openLibrary()
        // 108 is an Int, so the list matches only if the bridge returns versionCode as an Int.
        assertEquals(listOf("com.fendarel.novel.traditional", 108, "1.6"), listOf(callBridge("packageName"), callBridge("versionCode"), callBridge("versionName")))
        callBridge("shareText", "好書一本")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("text/plain", "好書一本"), listOf(share.type, share.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun updateAppDownloadsTheApkFromTheAppsOwnSiteForTheInstaller() {
        openLibrary()
        callBridge("updateApp", "http://127.0.0.1:3000/uploads/book.png", true)
        callBridge("updateApp", "http://localhost:3000/uploads/book.png", true)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(installer.action, installer.type))
        assertTrue(installer.data.toString().endsWith("/com.fendarel.novel.traditional.apk"))
        val served = javaClass.getResourceAsStream("/uploads/book.png")!!.readBytes()
        // The installer's content URI must read back the very bytes of the png under /uploads in
        // the test resources.
        assertArrayEquals(served, app.contentResolver.openInputStream(installer.data!!)!!.readBytes())
        // The other host's download, had it gone out, would have been offered by now.
        Thread.sleep(500)
        // Running whatever piled up on the main looper during the sleep makes a late second
        // installer start visible to the null check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * What the phone's WebView provider does with a chooser's result, which Robolectric lacks.
     */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?) = data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun theFileChooserAnswersThePage() {
        openLibrary()
        // Starts non-null, so the final assertNull proves the cancel round handed the page null.
        var chosen: Array<Uri>? = arrayOf()
        val parameters =
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN

                override fun getAcceptTypes() = arrayOf("image/*")

                override fun isCaptureEnabled() = false

                override fun getTitle() = null

                override fun getFilenameHint() = null

                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(Uri.parse("content://photos/1")), Activity.RESULT_CANCELED to null)) {
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { chosen = it }, parameters))
            // Returns the result to the activity for the intent it started for result, as the
            // system does when the picker closes.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
            if (data != null) assertArrayEquals(arrayOf(Uri.parse("content://photos/1")), chosen)
        }
        assertNull(chosen)
    }

    @Test
    fun backGoesBackInThePageAndLeavesAtItsStart() {
        openLibrary()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("goBack()", shadowOf(webView).lastEvaluatedJavascript)
        // The callback gets the string form of the script's result: "true" means the page went
        // back itself and the task stays, while "false" moves the task to the back.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun whileResumedTheScreenStaysOnAndTheBannerSitsAtTheBottom() {
        openLibrary()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertSame(activity, IronSource.resumedActivity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The banner must be the layout root's last child, and its adaptive width equals the
        // screen width in dp.
        val banner = content.getChildAt(content.childCount - 1) as AdView
        assertEquals(app.resources.configuration.screenWidthDp, banner.getAdSize()?.width)

        activity.pause()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertNull(IronSource.resumedActivity)
    }
}
