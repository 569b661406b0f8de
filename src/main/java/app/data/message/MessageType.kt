/*
 * It has the same simple name as the list row MessageType but is a separate type.
 */
package app.data.message

/** Kinds of the pieces a message text is split into (see classifyParts). */
enum class MessageType {
    NONE, TEXT, LINK, EMAIL, PHONE, IMAGE
}
