/*
 * Sealed, so a when over these events can be exhaustive. Events without data are singleton
 * objects, while Error and ChatCreated carry a value and are new instances each time.
 */
package app.chat.screen.state

/**
 * One-off events of the chat screen, named after what the screen does with them.
 */
sealed class ChatEvent {
    object TeamOnline : ChatEvent()
    object TeamOffline : ChatEvent()
    object ShowRating : ChatEvent()
    object HideRating : ChatEvent()
    object CloseChat : ChatEvent()
    class Error(val error: String) : ChatEvent()
    class ChatCreated(val chatId: Int) : ChatEvent()
    object ShowOfflineForm : ChatEvent()
    object ShowPreChatForm : ChatEvent()
    object ShowWelcomeForm : ChatEvent()
    object HideWelcomeForm : ChatEvent()
}
