/*
 * Drives the library from the launcher screen: the author list with photos and top books, an
 * author's page, a book's page with its chapters, and pages of records without detail. Screens are
 * reached by tapping, or opened directly with a JSON extra that holds only an id, and the screen
 * fetches the rest. Rows tapped while their list is changing must open nothing.
 */
package com.fendarel.novel.traditional

import android.content.Intent
import com.fendarel.novel.traditional.activity.NovelTraditionalAuthorsShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalBooksShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalCategoriesShowActivity
import com.fendarel.novel.traditional.activity.TextViewActivity
import com.fendarel.novel.traditional.model.NovelTraditionalBook
import com.fendarel.novel.traditional.model.NovelTraditionalChapter
import com.fendarel.novel.traditional.view.ImageView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LibraryTest : AppTest() {
    private fun openLibrary(): NovelTraditionalCategoriesShowActivity {
        // Opened as the launcher would open it, then pulled to load, and held until the first
        // author's name is listed.
        val activity = launch<NovelTraditionalCategoriesShowActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        pull(activity)
        waitUntil { "林遠山" in activity.texts() }
        return activity
    }

    /**
     * The extra is raw JSON with only an id, the form in which the show screens take their model
     * before fetching the rest.
     */
    private fun open(activity: Class<*>, extra: String, json: String) = launch<android.app.Activity>(Intent(app, activity).putExtra(extra, json))

    @Test
    fun aPullListsTheAuthorsWithPhotosAndTopBooks() {
        val activity = openLibrary()
        // Each author is followed by the author's books; the first text and the texts after the
        // list are left out of the comparison.
        assertEquals(listOf("作者", "林遠山", "山居筆記", "海上燈火", "沈秋水", "雨夜書", "舊城故事"), activity.texts().subList(1, 8))
        waitUntil { activity.views().filterIsInstance<ImageView>().first().drawable != null }
    }

    @Test
    fun anAuthorPageShowsTheDetailAndBooks() {
        val library = openLibrary()
        library.tap("林遠山")
        val activity = next<NovelTraditionalAuthorsShowActivity>(library)
        waitUntil { "海上燈火" in activity.texts() }
        assertEquals(listOf("返回", "林遠山", "介紹", "生於海邊小鎮，寫山水遊記與短篇小說。", "書籍", "山居筆記", "海上燈火"), activity.texts())

        // The introduction row opens a text page titled 介紹 with the same text.
        activity.tap("生於海邊小鎮，寫山水遊記與短篇小說。")
        assertEquals(listOf("返回", "介紹", "生於海邊小鎮，寫山水遊記與短篇小說。"), next<TextViewActivity>(activity).texts())
        activity.tap("海上燈火")
        // The book row passes the book as JSON in the "book" extra; 海上燈火 is the book with id 2.
        assertEquals(2, Gson().fromJson(shadowOf(activity).nextStartedActivity.getStringExtra("book"), NovelTraditionalBook::class.java).id)
    }

    @Test
    fun anAuthorWithoutDetailHasNoIntroduction() {
        // Author 3 has no detail, so neither the 介紹 heading nor an introduction row appears.
        val activity = open(NovelTraditionalAuthorsShowActivity::class.java, "author", "{\"id\":3}")
        waitUntil { "冬至" in activity.texts() }
        assertEquals(listOf("返回", "韓石", "書籍", "北風", "冬至"), activity.texts())
    }

    @Test
    fun aTopBookOpensItsPageWithDetailAndChapters() {
        val library = openLibrary()
        library.tap("山居筆記")
        val activity = next<NovelTraditionalBooksShowActivity>(library)
        waitUntil { "第三章 秋葉" in activity.texts() }
        assertEquals(listOf("返回", "山居筆記", "介紹", "一個人在山中住了一年，記下四季。", "章節", "第一章 山門", "第二章 春雨", "第三章 秋葉", "閱讀"), activity.texts())

        activity.tap("一個人在山中住了一年，記下四季。")
        assertEquals("介紹", next<TextViewActivity>(activity).texts()[1])
        activity.tap("第二章 春雨")
        // A chapter row passes its chapter as JSON in the "chapter" extra.
        assertEquals(2, Gson().fromJson(shadowOf(activity).nextStartedActivity.getStringExtra("chapter"), NovelTraditionalChapter::class.java).id)
        activity.tap("閱讀")
        val reader = shadowOf(activity).nextStartedActivity
        assertNotNull(reader.getStringExtra("book"))
        // 閱讀 opens the reader with only the book, so the reader chooses where to start, as
        // ReaderTest checks.
        assertFalse(reader.hasExtra("chapter"))
    }

    @Test
    fun aRowTappedAsItsListChangesOpensNothing() {
        val library = openLibrary()
        // tapWhileChanging leaves the row without a known position, so the holder's NO_POSITION
        // check drops the tap; the same holds for a book's chapter list below.
        library.tapWhileChanging("山居筆記")
        assertNull(shadowOf(library).nextStartedActivity)
        val book = open(NovelTraditionalBooksShowActivity::class.java, "book", "{\"id\":1}")
        waitUntil { "第三章 秋葉" in book.texts() }
        book.tapWhileChanging("第二章 春雨")
        assertNull(shadowOf(book).nextStartedActivity)
    }

    @Test
    fun aBookWithoutDetailListsItsChapters() {
        val activity = open(NovelTraditionalBooksShowActivity::class.java, "book", "{\"id\":6}")
        waitUntil { "第二章 長夜" in activity.texts() }
        // Book 6 has no detail, so the page goes straight from its title to the chapters.
        assertEquals(listOf("返回", "冬至", "章節", "第一章 湯圓", "第二章 長夜", "閱讀"), activity.texts())
    }
}
