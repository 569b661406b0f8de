/*
 * The process-wide entry object. init tears down any earlier session (the Koin container and the
 * old repository's socket and scope) and builds a Repository for the server. It then registers the
 * repository and the view models in a fresh Koin module, sets up image loading and sends the
 * initialized state. getUnreadChatsCount needs init first.
 */
package com.synevik.library.core

import android.content.Context
import app.chat.screen.ChatViewModel
import app.chat.screen.prechat.PreChatHelper
import app.extensions.initImageLoader
import app.extensions.sendState
import com.synevik.library.core.options.HCOptions
import com.synevik.library.repository.Repository
import com.synevik.library.repository.chat.messages.MessagesSender
import com.synevik.library.ui.screens.main.ChatsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import media.video.VideoService
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The SDK's entry point: [init] with the chat server's URL before showing a chat screen. */
object SyneVik {

    enum class Event { SCREEN_OPENED, SCREEN_CLOSED, CHAT_CREATED, ON_ANY_OTHER_URL, ON_IMAGE_URL }

    enum class Screen { CHAT, IMAGE_PREVIEW }

    enum class State { INITIALIZED }

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Volatile, so a repository set by init on one thread is seen by calls made from another.
     */
    @Volatile
    private var repository: Repository? = null

    /** Starts (or restarts) the SDK against the server at [serverUrl]. */
    fun init(context: Context, serverUrl: String, options: HCOptions = HCOptions()) {
        // Stopping first lets init run again, since startKoin throws when a container is already
        // running.
        stopKoin()
        repository?.release()
        val repository = Repository(context.applicationContext, serverUrl, options)
        this.repository = repository
        startKoin {
            androidContext(context.applicationContext)
            modules(module {
                // The module captures this one instance, so every dependency shares it until the
                // next init.
                single { repository }
                single { repository.socketRepository }
                single { MessagesSender(get()) }
                single { VideoService(repository.httpClient) }
                factory { PreChatHelper() }
                viewModel { ChatViewModel(androidContext(), get(), get(), get(), get()) }
                viewModel { ChatsListViewModel(androidContext(), get(), get()) }
            })
        }
        initImageLoader(context.applicationContext)
        context.sendState(State.INITIALIZED)
    }

    /** The number of chats with unread agent messages; the callback runs on the main thread. */
    fun getUnreadChatsCount(callback: Callback<Int>) {
        // Without init, the error callback runs at once on the calling thread.
        val repository = repository ?: return callback.onError("SyneVik.init was not called")
        scope.launch {
            try {
                callback.onSuccess(repository.loadUnreadChatsCount())
            } catch (e: Exception) {
                callback.onError(e.message ?: e.toString())
            }
        }
    }
}
