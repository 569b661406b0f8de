/*
 * A base broadcast receiver that registers itself as not exported. The flag-taking
 * registerReceiver overload exists only from API 33, so older versions use the plain call.
 */
package com.synevik.library.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * Receives the SDK's ordered push broadcast while a chat screen is shown; an implementation
 * cancels the result to swallow a push for the open chat.
 */
abstract class ChatPushReceiver : BroadcastReceiver() {

    /**
     * The broadcast comes from this app only, so the receiver is not exported.
     */
    fun register(context: Context, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }
}
