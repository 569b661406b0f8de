/*
 * Base for screen tests that start a local ChatServer, point the SDK at it and drive MainScreen
 * under Robolectric. A subclass calls init first, which sets repo and, by default, token. It then
 * calls open or openLoaded, after which activity, list, rows and the view helpers work; before
 * that, activity throws. waitUntil and idle keep the looper's clock in step with wall time, so
 * delays in the app pass while the test polls. tearDown dismisses dialogs, closes the screen,
 * stops Koin and the server, and clears FileProvider's root cache for the next test.
 */
package com.synevik.library

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.chat.screen.ChatFragment
import app.core.model.message.ChatMessage
import chat.viewholder.MessagesAdapter
import chatserver.ChatServer
import com.synevik.library.core.SyneVik
import com.synevik.library.repository.Repository
import com.synevik.library.ui.screens.main.MainScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The chat server stand-in, the SDK pointed at it and MainScreen on a chat, with waits and view look-ups. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class ChatHarness {
    val server = ChatServer()
    /**
     * The server starts when the test object is built, so each test gets its own server and URL.
     */
    val url = server.start()
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var repo: Repository
    var token = ""
    private var screen: ActivityController<MainScreen>? = null
    /**
     * Throws until open has built a screen.
     */
    val activity: MainScreen get() = screen!!.get()
    val fragment get() = activity.supportFragmentManager.findFragmentByTag("HCChatFragment") as ChatFragment
    val list get() = v<RecyclerView>(R.id.messagesList)
    /**
     * Positions where getMessage gives null are skipped, so indices here count messages only.
     */
    val rows get() = (list.adapter as MessagesAdapter).let { a -> (0 until a.itemCount).mapNotNull { a.getMessage(it) } }

    /** SyneVik.init; with [customer], one made through the real Repository; waits for settings (and agents). */
    fun init(customer: Boolean = true) {
        SyneVik.init(app, url)
        repo = GlobalContext.get().get()
        if (customer) token = runBlocking { repo.createCustomer(null) }.token
        // A positive maxFileSize is taken as the sign that settings have arrived; the agent list
        // is waited for only when a customer exists.
        waitUntil { repo.getAdvancedSettingsRepository().settings.maxFileSize > 0 && (!customer || repo.getAgentsList().isNotEmpty()) }
    }

    fun open(chatId: Int? = null, extras: Intent.() -> Unit = {}): MainScreen {
        // Any earlier screen is torn down first, so only one MainScreen is live.
        close()
        val intent = Intent(app, MainScreen::class.java).apply { chatId?.let { putExtra("chat_id", it) }; extras() }
        screen = Robolectric.buildActivity(MainScreen::class.java, intent).setup()
        return activity
    }

    /** Opens [chatId] and waits for its first page ([count] rows) and the socket. */
    fun openLoaded(chatId: Int, count: Int): MainScreen = open(chatId).also {
        // Both the first page and the socket must be settled before socketReady sends its probe.
        waitUntil { rows.size == count && !repo.socketRepository.isConnecting() }
        socketReady(chatId)
    }

    fun close() {
        // Steps through pause, stop and destroy in lifecycle order.
        screen?.pause()?.stop()?.destroy()
        screen = null
    }

    /** The server has the socket once a frame from it arrived. */
    fun socketReady(chatId: Int) = waitUntil {
        // The typing frame is resent on every poll, so one sent before the socket was up does not
        // stall the wait.
        repo.socketRepository.sendTyping(chatId, 0, null, null, "ping")
        server.customerTyping(chatId) == "ping"
    }

    /**
     * The condition is checked before each idle step, and after ms milliseconds check throws
     * "timed out".
     */
    fun waitUntil(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
        }
    }

    /**
     * Wall time at the last idle step, used to advance the looper by exactly the elapsed amount.
     */
    private var clock = System.currentTimeMillis()

    /** Runs the main looper [n] times, its clock kept in step with the real one (delays and animations move on). */
    fun idle(n: Int = 1) = repeat(n) {
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        // If 30 ms passed since the last step, the looper advances 30 ms, so posted delays fire as
        // they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }

    fun <T : View> v(id: Int): T = activity.findViewById(id)

    fun s(id: Int): String = app.getString(id)

    /**
     * Depth-first search that returns the first TextView whose whole text equals text.
     */
    fun View.find(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** The row of the first message matching [p], scrolled into view. */
    fun row(p: (ChatMessage) -> Boolean): View {
        val i = rows.indexOfFirst(p)
        list.scrollToPosition(i)
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Taps [label] in the dialog on top. */
    fun pick(label: String) {
        // Throws if the dialog has no view with that exact label.
        ShadowDialog.getLatestDialog().window!!.decorView.find(label)!!.performClick()
        idle()
    }

    /** The positive button of the alert on top. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** "Allow" in the permission dialog on top, then the system grants it. */
    fun allowStorage() {
        confirm()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // 0 is PERMISSION_GRANTED, so the activity sees the first requested permission as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        idle()
    }

    fun events(e: SyneVik.Event) =
        shadowOf(app).broadcastIntents.filter { it.action == "HC_EVENTS" && it.getSerializableExtra("HC_EVENT_TYPE") == e }

    @After
    fun tearDown() {
        // Dialogs are dismissed before their activity is destroyed.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        idle()
        close()
        stopKoin()
        server.close()
        forgetFileProviderRoots()
    }
}

/** FileProvider keeps each authority's roots in a static cache, while each test has its own data folder. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
