/*
 * Shared base for repository tests: each test gets a fresh ChatServer, SyneVik initialised against
 * it and the Koin Repository. start waits until the repository has fetched the server's settings,
 * and stop tears Koin, the repository and the server down. waitFor polls a condition with a
 * ten-second limit.
 */
package com.synevik.library.repository

import android.os.Looper.getMainLooper
import chatserver.ChatServer
import com.synevik.library.core.SyneVik
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    /**
     * A new server per test instance; subclasses may change its settings in their constructors
     * before start runs.
     */
    val server = ChatServer()
    val context get() = RuntimeEnvironment.getApplication()
    lateinit var repo: Repository

    @Before
    fun start() {
        SyneVik.init(context, server.start())
        repo = GlobalContext.get().get()
        // A matching max file size is the sign that settings have been loaded.
        waitFor { repo.maxFileSize() == server.settings.maxFileSize }
    }

    fun customer() = runBlocking { repo.createCustomer(null).token }

    @After
    fun stop() {
        stopKoin()
        repo.release()
        server.close()
    }
}

fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // idle runs only tasks already due and does not move the looper clock, so delayed tasks
        // wait for real time to pass.
        shadowOf(getMainLooper()).idle()
    }
}
