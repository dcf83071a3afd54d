/*
 * Drives the chapter reader opened from book 1's page. Signed out, it starts at the first chapter,
 * links each chapter to the next, and keeps the screen on only while shown. Signed in, it resumes
 * a saved reading at its chapter and scroll position and saves the reading on pause. saveReading
 * posts a reading for book 1 through the model directly, and readings fetches user 1's readings to
 * check what a pause saved.
 */
package com.fendarel.novel.traditional

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.fendarel.novel.traditional.activity.NovelTraditionalBooksShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalChaptersShowActivity
import com.fendarel.novel.traditional.model.NovelTraditionalReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderTest : AppTest() {
    /**
     * Opens the reader from the first book's page, at the chapter tapped or with 閱讀.
     */
    private fun read(tap: String = "閱讀"): NovelTraditionalChaptersShowActivity {
        // Book id 1 is the book whose chapters 第一章 to 第三章 the tests read.
        val book = launch<Activity>(Intent(app, NovelTraditionalBooksShowActivity::class.java).putExtra("book", "{\"id\":1}"))
        waitUntil { "第一章 山門" in book.texts() }
        book.tap(tap)
        return next(book)
    }

    private fun saveReading(chapterId: Int) =
        answer<NovelTraditionalReading> {
            // A progress of 0.5 stands for halfway down the chapter; the resume test checks the
            // scroll position against it.
            NovelTraditionalReading().save(mapOf("novel_traditional_reading" to mapOf("book_id" to 1, "chapter_id" to chapterId, "progress" to 0.5)), it)
        }

    /**
     * User 1 is the user that signIn creates, as SignInTest's id check shows.
     */
    private fun readings() = answer<List<NovelTraditionalReading>> { NovelTraditionalReading.fetch(mapOf("q[user_id_eq]" to 1), it) }.body()!!

    @Test
    fun signedOutReadsFromTheFirstChapterToTheLast() {
        val activity = read()
        waitUntil { "第二章 春雨" in activity.texts() }
        assertEquals(listOf("返回", "第一章", "第一章 山門", "清晨推開木門，霧還沒有散。", "山路上只有鳥叫。", "我把行李放在門邊，坐下來喝了一杯茶。", "第二章 春雨"), activity.texts())
        // The keep-screen-on flag is set while the reader is shown; the end of the test checks
        // that pausing clears it.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        activity.tap("第二章 春雨")
        waitUntil { "第一天，雨還在下，屋簷的水滴成一條線。" in activity.texts() }
        // Scrolls far enough down that the link to the next chapter is laid out and shown.
        activity.views().filterIsInstance<RecyclerView>().single().scrollToPosition(31)
        waitUntil { "第三章 秋葉" in activity.texts() }
        activity.tap("第三章 秋葉")
        waitUntil { "下山的時候，我回頭看了很久。" in activity.texts() }
        assertEquals(listOf("返回", "第三章", "第三章 秋葉", "葉子一夜之間全黃了。", "下山的時候，我回頭看了很久。"), activity.texts())
        activity.pause()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun aBookPageThatCouldNotLoadOpensAnEmptyReader() {
        server.stop()
        val book = launch<Activity>(Intent(app, NovelTraditionalBooksShowActivity::class.java).putExtra("book", "{\"id\":1}"))
        waitForHUD()
        book.tap("閱讀")
        val activity = next<NovelTraditionalChaptersShowActivity>(book)
        waitForHUD()
        // With the server down the book page loaded nothing, so the reader opens with empty texts
        // under the back button.
        assertEquals(listOf("返回", "", ""), activity.texts())
    }

    @Test
    fun signedInReturnsToTheSavedReadingAndSavesItOnPause() {
        signIn()
        saveReading(2)
        val activity = read()
        waitUntil { "第一天，雨還在下，屋簷的水滴成一條線。" in activity.texts() }
        assertEquals("第二章", activity.texts()[1])
        val list = activity.views().filterIsInstance<RecyclerView>().single()
        waitUntil { list.computeVerticalScrollOffset() > 0 }
        // offset / (range - extent) is the fraction scrolled, and it must come back to the saved
        // 0.5 within 0.05; for example a range of 3000 and an extent of 1000 need an offset near
        // 1000.
        assertEquals(0.5, list.computeVerticalScrollOffset().toDouble() / (list.computeVerticalScrollRange() - list.computeVerticalScrollExtent()), 0.05)

        activity.pause()
        // Pausing saves the reading again; there is still one reading, and it points at chapter 2.
        waitUntil { readings().single().chapter?.id == 2 }
    }

    @Test
    fun aReadingOfAnotherChapterIsReplacedByANewOne() {
        signIn()
        saveReading(2)
        val activity = read("第一章 山門")
        waitUntil { "清晨推開木門，霧還沒有散。" in activity.texts() }
        activity.pause()
        waitUntil { readings().size == 2 }
        // Reading chapter 1 while a reading of chapter 2 exists leaves two readings, listed as
        // chapter 1 then chapter 2.
        assertEquals(listOf(1, 2), readings().map { it.chapter?.id })
    }

    @Test
    fun aTouchedChapterThatFitsOnTheScreenIsSavedOnPause() {
        signIn()
        val activity = read("第三章 秋葉")
        waitUntil { "下山的時候，我回頭看了很久。" in activity.texts() }
        // A drag on a chapter too short to scroll still counts as reading it, so the pause saves
        // it with progress 0.
        drag(activity.views().filterIsInstance<RecyclerView>().single(), 100f, 600f, 100f, 300f)
        activity.pause()
        waitUntil { readings().singleOrNull()?.chapter?.id == 3 }
        assertEquals(0.0, readings().single().progress, 0.0)
    }
}
