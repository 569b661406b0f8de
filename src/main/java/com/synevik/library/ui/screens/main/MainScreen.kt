/*
 * Starts the chat once per activity instance. It reads the chat id and any shared media from the
 * launching intent, lets the view model settle the chat and its broadcast flag, and puts a single
 * chat fragment into the content area. Both host callbacks end the activity.
 */
package com.synevik.library.ui.screens.main

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.chat.screen.ChatFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Hosts the chat screen: the chat given as the int extra "chat_id", else the saved one, else a
 * new chat. Shared media come as the extras "media_text" and "media_uri". There is no chats list,
 * so leaving the chat closes the screen.
 */
class MainScreen : AppCompatActivity(), ChatFragment.ChatHost {

    private val viewModel: ChatsListViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the fragment manager has already restored the fragment, so building
        // another here would stack a second chat on top of it.
        if (savedInstanceState != null) return
        // A missing extra reads as -1, and any negative id counts as absent, so createState
        // receives null.
        val chatId = intent.getIntExtra("chat_id", -1).takeIf { it >= 0 }
        val state = viewModel.createState(chatId = chatId)
        val fragment = ChatFragment.newInstance(
            chatId = if (state.hasChatId) state.chatId else null,
            isBroadcastChat = state.isBroadcast,
            mediaUri = intent.getParcelableExtra<Uri>("media_uri"),
            mediaText = intent.getStringExtra("media_text")
        )
        // replace keeps exactly one fragment in the content view, registered under the tag given
        // here.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, "HCChatFragment")
            .commit()
    }

    override fun onClose() {
        finish()
    }

    override fun onChatMenuClick() {
        finish()
    }
}
