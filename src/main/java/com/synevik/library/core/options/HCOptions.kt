package com.synevik.library.core.options

import com.synevik.library.core.options.design.HCTheme

/**
 * SDK options given to SyneVik.init: the look, the MIME types the file picker offers, and the
 * mode flags read by ChatsListViewModel.ChatMode.fromFlags (mode 1 = chat only).
 */
class HCOptions(
    val theme: HCTheme = HCTheme(),
    val fileExtensions: Array<String> = arrayOf("*/*"),
    val mode: Int = 1,
    val firstScreen: Int = 0
)
