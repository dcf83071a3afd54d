/*
 * Drives the account screen signed out and signed in. It checks the rows and tabs shown, signing
 * in and signing out, that a refresh signs out once the server no longer knows the session, and
 * that an about row opens its text.
 */
package com.fendarel.novel.traditional

import android.content.Intent
import com.fendarel.novel.traditional.activity.AuthSessionsNewActivity
import com.fendarel.novel.traditional.activity.AuthUsersShowActivity
import com.fendarel.novel.traditional.activity.TextViewActivity
import com.fendarel.novel.traditional.model.AuthUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun openAccount() = launch<AuthUsersShowActivity>(Intent(app, AuthUsersShowActivity::class.java))

    @Test
    fun signedOutOffersSignIn() {
        val activity = openAccount()
        // Signed out, the list shows 登入 where the phone number would be, then the two about rows
        // and the three tab labels.
        assertEquals(listOf("帳戶", "登入", "使用條款", "隱私政策", "圖書館", "閱讀", "帳戶"), activity.texts())
        activity.tap("登入")
        assertEquals(AuthSessionsNewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun showsTheSignedInUserAndSignsOut() {
        signIn()
        val activity = openAccount()
        waitUntil { activity.texts().take(3) == listOf("帳戶", "+886 912345678", "使用條款") && "登出" in activity.texts() }

        activity.tap("登出")
        waitUntil { "登入" in activity.texts() && "登出" !in activity.texts() }
        assertNull(AuthUser.current)
        // After sign-out the server itself answers the user fetch with 401, so the session has
        // ended on the server as well as on the phone.
        assertEquals(401, answer<AuthUser> { AuthUser().apply { id = 1 }.fetch(it) }.code())
    }

    @Test
    fun anEndedSessionSignsOutOnRefresh() {
        signIn()
        val activity = openAccount()
        waitUntil { "+886 912345678" in activity.texts() }
        // Restarting the server from its seed drops the session that signIn made, so the pull's
        // refresh is refused and the screen falls back to signed out.
        server.stop()
        startServerFromSeed()
        pull(activity)
        waitUntil { "登入" in activity.texts() }
        assertNull(AuthUser.current)
    }

    @Test
    fun anAboutRowOpensItsText() {
        val activity = openAccount()
        activity.tap("隱私政策")
        // The row's text is fetched behind a HUD before the text screen starts, so the test waits
        // for the HUD to close.
        waitForHUD()
        val text = next<TextViewActivity>(activity)
        assertEquals(listOf("返回", "隱私政策", "我們只保存登入所需的手機號碼與閱讀進度。\n這些資料不會提供給第三方。"), text.texts())
    }
}
