package com.synevik.library.repository.models

/** How the pre-chat form is configured: for now only whether it is on. */
class PreChatData(val isEnabled: Boolean)
