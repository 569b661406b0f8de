package com.synevik.library.repository.models.socket.new_api.onliner

import app.models.chat.ChatStateModel

/** An agent went online or offline. */
class SUserChanged(val isOnline: Boolean, val user: ChatStateModel?)
