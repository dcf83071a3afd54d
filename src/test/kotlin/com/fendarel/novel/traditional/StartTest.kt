/*
 * Resolves the package's launcher intent as a phone would, launches the activity it names and
 * prints every text on screen, then checks the app class, the labels in order and the URL the
 * single WebView loaded.
 */
package com.fendarel.novel.traditional

import android.webkit.WebView
import com.fendarel.novel.traditional.activity.NovelTraditionalCategoriesShowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start: the launcher intent as a phone resolves it. Run alone, it prints what the screen shows.
 */
class StartTest : AppTest() {
    @Test
    fun startsAtTheLibrary() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = launch<NovelTraditionalCategoriesShowActivity>(intent)
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}; the screen shows:")
        activity.texts().forEach(::println)

        assertTrue(app is MyApplication)
        assertEquals(listOf("圖書館", "作者", "圖書館", "閱讀", "帳戶"), activity.texts())
        val webView = activity.views().filterIsInstance<WebView>().single()
        // Only the prefix is compared; whatever follows _t= is left unchecked.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:3000/app/?_t="))
    }
}
