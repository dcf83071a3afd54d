/*
 * Drives the sign-in screen: picking a country code, texting a code to the phone, signing in with
 * it, refusing wrong codes and empty phones, fetching an empty country list again, and rebinding
 * the form's rows on a short screen. server.outbox records each sent message as a pair, with the
 * number in first and the code in second. openSignIn waits for the country row, which appears once
 * the country list has loaded.
 */
package com.fendarel.novel.traditional

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.fendarel.novel.traditional.activity.AuthCountriesIndexActivity
import com.fendarel.novel.traditional.activity.AuthSessionsNewActivity
import com.fendarel.novel.traditional.activity.AuthUsersShowActivity
import com.fendarel.novel.traditional.model.AuthUser
import com.fendarel.novel.traditional.view.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class SignInTest : AppTest() {
    private fun openSignIn(): AuthSessionsNewActivity {
        val account = launch<AuthUsersShowActivity>(Intent(app, AuthUsersShowActivity::class.java))
        account.tap("登入")
        return next<AuthSessionsNewActivity>(account).also { activity -> waitUntil { activity.texts().contains("+886") } }
    }

    @Test
    fun signsInWithTheTextedCodeInAChosenCountry() {
        val activity = openSignIn()
        activity.tap("+886")
        val picker = next<AuthCountriesIndexActivity>(activity)
        assertEquals(listOf("台灣 +886", "中國 +86", "香港 +852"), picker.texts().drop(2))
        // Only the first row shows its checkmark, the country already chosen when the picker
        // opened.
        assertEquals(listOf(true, false, false), picker.views().filterIsInstance<ImageView>().map { it.isShown })
        picker.tap("中國 +86")
        assertTrue(picker.isFinishing)
        // The picker's result is handed to the sign-in screen by hand with receiveResult, since
        // the test launches each screen on its own.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(activity.texts().contains("+86"))

        sendCode(activity, "13800138000")
        assertEquals("13800138000", server.outbox.single().first)
        activity.field("驗證碼").setText(server.outbox.single().second)
        activity.tap("登入")
        waitUntil { activity.isFinishing }
        assertEquals(1, AuthUser.current?.id)
    }

    @Test
    fun sendsTheCountryCodeBeforeThePhoneOnceATap() {
        val activity = openSignIn()
        sendCode(activity, "912345678")
        activity.tap("發送")
        // The second tap on 發送 sends nothing more, and the phone field is disabled after the first
        // send; the number sent is 886 followed by the phone.
        assertEquals(listOf("886912345678"), server.outbox.map { it.first })
        assertFalse(activity.field("手機號").isEnabled)
    }

    @Test
    fun aWrongCodeSignsNobodyIn() {
        val activity = openSignIn()
        sendCode(activity, "912345678")
        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        activity.field("驗證碼").setText(if (server.outbox.single().second == "000000") "111111" else "000000")
        activity.tap("登入")
        waitForHUD()
        assertFalse(activity.isFinishing)
        assertNull(AuthUser.current)
    }

    @Test
    fun anEmptyCountryListIsFetchedAgainOnTheNextResume() {
        // Copies the list before clearing it, so the same countries can be put back after the
        // first, empty load.
        val countries = server.countries.toList()
        server.countries.clear()
        val activity = launch<AuthSessionsNewActivity>(Intent(app, AuthSessionsNewActivity::class.java))
        waitForHUD()
        server.countries += countries
        activity.pause()
        // Pausing and resuming makes the screen fetch again, because its country list is still
        // empty.
        activity.resume()
        waitUntil { activity.texts().contains("+886") }
    }

    /**
     * A screen as short as the room that the keyboard leaves on a small phone: the form's rows
     * scroll out of sight and are bound again as they come back.
     */
    @Test
    @Config(qualifiers = "h170dp")
    fun aShortScreenScrollsTheFormDownAndUpAgain() {
        val activity = launch<AuthSessionsNewActivity>(Intent(app, AuthSessionsNewActivity::class.java))
        waitForHUD()
        val list = activity.views().filterIsInstance<RecyclerView>().single()
        repeat(2) {
            drag(list, 100f, 300f, 100f, 50f)
            drag(list, 100f, 50f, 100f, 300f)
        }
        drag(list, 100f, 300f, 100f, 50f)
        waitUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        // Rows scrolled back into view show their own texts again, the empty field among them,
        // rather than another row's.
        assertEquals(listOf("返回", "", "登入"), activity.texts())
    }

    @Test
    fun anEmptyPhoneIsRefused() {
        val activity = openSignIn()
        // With no phone entered, 發送 sends no message and stays enabled.
        activity.tap("發送")
        waitForHUD()
        assertTrue(server.outbox.isEmpty())
        assertTrue(activity.find("發送").isEnabled)
    }
}
