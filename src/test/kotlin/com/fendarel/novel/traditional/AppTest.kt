package com.fendarel.novel.traditional

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fendarel.novel.traditional.activity.AuthSessionsNewActivity
import java.net.URI
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import stubserver.StubServer

/**
 * Starts the stand-in server from its seed on base_url's port for each test, and drives the
 * screens as a person would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: StubServer

    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    @Suppress("UNCHECKED_CAST")
    fun startServer() {
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The manifest's providers, which a phone creates as the app starts (Picasso's among them).
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        // Each test gets a fresh server in the seeded state.
        startServerFromSeed()
    }

    protected fun startServerFromSeed() {
        // Listens on base_url's port, so the app's requests reach this server.
        server = StubServer(URI(app.getString(R.string.base_url)).port)
        server.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Lets the main looper, where Retrofit answers, and its clock run until the condition holds.
     */
    protected fun waitUntil(condition: () -> Boolean) {
        // At most 1000 rounds of 10ms, about ten seconds of looper time, before the test fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            // Real time for OkHttp's threads to answer; the next idleFor runs the callbacks they
            // posted.
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * What a pull on the list leads to: the spinner shows and the listener is told. (The gesture
     * itself ends in an animation that Robolectric, which draws no frames, never finishes.)
     */
    protected fun pull(activity: Activity) {
        val swipeRefreshLayout = activity.views().filterIsInstance<SwipeRefreshLayout>().single()
        swipeRefreshLayout.isRefreshing = true
        // The listener is private, so it is read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Waits for the progress HUD to go, as the answer it waits for has come.
     */
    protected fun waitForHUD() = waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * What the server answers to a request that the app's own model sends.
     */
    protected fun <T> answer(request: (Callback<T>) -> Unit): Response<T> {
        var answer: Response<T>? = null
        request(
            object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    answer = response
                }

                // A failure is rethrown on the main looper, so the test fails at once instead of
                // timing out.
                override fun onFailure(call: Call<T>, t: Throwable) = throw t
            },
        )
        waitUntil { answer != null }
        return answer!!
    }

    /**
     * Keeps each launched activity's controller, so pause and resume can drive it later.
     */
    private val controllers = mutableMapOf<Activity, ActivityController<*>>()

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> launch(intent: Intent): T {
        // The class comes from the intent's component, so next can launch any intent an activity
        // started.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        return controller.get().also { controllers[it] = controller }
    }

    protected fun Activity.pause() = controllers[this]!!.pause()

    protected fun Activity.resume() = controllers[this]!!.resume()

    /**
     * Opens the screen that the activity started last.
     */
    protected fun <T : Activity> next(activity: Activity): T = launch(shadowOf(activity).nextStartedActivity)

    protected fun Activity.views() = views(window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    protected fun Activity.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    protected fun Activity.find(text: String) = views().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }

    protected fun Activity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    protected fun sendCode(activity: AuthSessionsNewActivity, phone: String) {
        activity.field("手機號").setText(phone)
        activity.tap("發送")
        waitUntil { activity.field("驗證碼").hasFocus() }
    }

    /**
     * Signs in on the sign-in screen with the code that the SMS gateway stand-in sent.
     */
    protected fun signIn(phone: String = "912345678"): AuthSessionsNewActivity {
        val activity = launch<AuthSessionsNewActivity>(Intent(app, AuthSessionsNewActivity::class.java))
        waitUntil { activity.texts().contains("+886") }
        sendCode(activity, phone)
        // The outbox holds (phone, code) pairs; the last pair is the most recent text.
        activity.field("驗證碼").setText(server.outbox.last().second)
        activity.tap("登入")
        waitUntil { activity.isFinishing }
        return activity
    }

    /**
     * A finger put down on the view at one point and moved in ten steps to the other.
     */
    protected fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (step in 1..10) {
            // Advances the clock by 10ms between moves, so the gesture takes time as a real one
            // would.
            waitUntil { true }
            // Dragging from y 300 to 50, step 3 is at 300 + (50 - 300) * 3 / 10 = 225.
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0))
    }

    /**
     * Taps the row or button that shows the text.
     */
    protected fun Activity.tap(text: String) {
        views().filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }
            .firstNotNullOf { shown -> generateSequence(shown as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            .performClick()
    }

    /**
     * Taps the row that shows the text just as its list's data changes, before the list lays out
     * again: the row's position is not known then.
     */
    protected fun Activity.tapWhileChanging(text: String) {
        // After notifyDataSetChanged, rows have no adapter position until the next layout.
        generateSequence(find(text) as View) { it.parent as? View }.filterIsInstance<RecyclerView>().first().adapter!!.notifyDataSetChanged()
        tap(text)
    }
}
