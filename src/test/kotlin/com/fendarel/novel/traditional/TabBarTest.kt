/*
 * Taps each tab from the library, then the library tab from the account screen, and checks through
 * the Robolectric shadow which activity, if any, each tap starts.
 */
package com.fendarel.novel.traditional

import android.content.Intent
import com.fendarel.novel.traditional.activity.AuthSessionsNewActivity
import com.fendarel.novel.traditional.activity.AuthUsersShowActivity
import com.fendarel.novel.traditional.activity.NovelTraditionalCategoriesShowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TabBarTest : AppTest() {
    @Test
    fun eachTabOpensItsScreenButTheSelectedOne() {
        val library = launch<NovelTraditionalCategoriesShowActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        library.tap("圖書館")
        // Tapping the tab of the screen already shown starts nothing.
        assertNull(shadowOf(library).nextStartedActivity)
        library.tap("閱讀")
        assertEquals(AuthSessionsNewActivity::class.java.name, shadowOf(library).nextStartedActivity.component?.className)
        library.tap("帳戶")
        val account = next<AuthUsersShowActivity>(library)

        account.tap("圖書館")
        val intent = shadowOf(account).nextStartedActivity
        assertEquals(NovelTraditionalCategoriesShowActivity::class.java.name, intent.component?.className)
        // The whole flags value is compared, so CLEAR_TOP must be the only flag; it closes the
        // activities above an existing library activity in the task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
    }
}
