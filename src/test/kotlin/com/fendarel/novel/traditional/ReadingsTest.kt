/*
 * Drives the readings tab. The test signs in, saves one reading for book 3 at chapter 7 through
 * the model, and opens the tab from the library. A row opens its book, and a full swipe removes
 * the reading from the server as well as from the list.
 */
package com.fendarel.novel.traditional

import androidx.recyclerview.widget.RecyclerView
import com.fendarel.novel.traditional.activity.NovelTraditionalBooksShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalReadingsIndexActivity
import com.fendarel.novel.traditional.model.NovelTraditionalReading
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadingsTest : AppTest() {
    private fun openReadings(): NovelTraditionalReadingsIndexActivity {
        signIn()
        answer<NovelTraditionalReading> {
            NovelTraditionalReading().save(mapOf("novel_traditional_reading" to mapOf("book_id" to 3, "chapter_id" to 7, "progress" to 0.5)), it)
        }
        val library = launch<android.app.Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        library.tap("閱讀")
        // Reached through the library's 閱讀 tab and held until the saved reading's book title is
        // listed.
        return next<NovelTraditionalReadingsIndexActivity>(library).also { activity -> waitUntil { "雨夜書" in activity.texts() } }
    }

    @Test
    fun aReadingOpensItsBook() {
        val activity = openReadings()
        activity.tap("雨夜書")
        val book = next<NovelTraditionalBooksShowActivity>(activity)
        waitUntil { "第一章 書店" in book.texts() }
        assertEquals("雨夜書", book.texts()[1])
    }

    @Test
    fun aSwipeDeletesTheReading() {
        val activity = openReadings()
        val list = activity.views().filterIsInstance<RecyclerView>().single()
        // y is the vertical middle of the first row; dragging it 400 px to the right from x 10
        // swipes that row away.
        val y = list.getChildAt(0).let { it.top + it.height / 2f }
        drag(list, 10f, y, 410f, y)
        waitUntil { "雨夜書" !in activity.texts() }
        val readings = answer<List<NovelTraditionalReading>> { NovelTraditionalReading.fetch(mapOf("q[user_id_eq]" to 1), it) }
        // Fetching again returns an empty list, so the delete reached the server and did not just
        // hide the row.
        assertEquals(listOf<NovelTraditionalReading>(), readings.body())
    }
}
