package com.synevik.library.repository.models.socket

/** An agent who is typing in the open chat. */
class TypingUser(val id: Int, val name: String)
