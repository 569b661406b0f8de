/*
 * Builds the piece patterns and registers them with a PatternClassifier in this order: link,
 * image, email, phone, with TEXT as the default kind. Inside this package MessageType means the
 * piece kind, not the row type. classifyParts then lays the classifier's segments back over the
 * original text. It puts back the gaps between them and merges neighbouring text, so no two text
 * pieces are ever next to each other.
 */
package app.data.message

import app.chat.view.PatternClassifier
import java.util.regex.Pattern

/** One piece of a message text and its kind. */
data class TextSegment(val text: String, val type: MessageType)

/**
 * The match must not follow "](", so a markdown link target is skipped, and must not follow a word
 * character, slash, dot, @ or hyphen, so it cannot start in the middle of another token.
 */
private const val NOT_IN_MARKDOWN_LINK = "(?<!\\]\\()(?<![/\\w.@-])"
private const val URL_BODY = "(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)\\]]"

internal val linkPattern = Pattern.compile(NOT_IN_MARKDOWN_LINK + URL_BODY, Pattern.CASE_INSENSITIVE)
/**
 * Either markdown image syntax, or a bare URL that ends in an image extension with an optional
 * query; the lookahead requires whitespace, <, >, a quote or the end of text next, so ".../a.png"
 * matches and ".../a.png.zip" does not.
 */
private val imagePattern = Pattern.compile(
    "!\\[[^\\]]*]\\([^)\\s]+\\)|" + NOT_IN_MARKDOWN_LINK +
        "(?:https?://|www\\.)[^\\s<>\"]*\\.(?:png|jpe?g|gif|svg|webp)(?:\\?[^\\s<>\"]*)?(?![^\\s<>\"])",
    Pattern.CASE_INSENSITIVE
)
internal val emailPattern = Pattern.compile("(?<![\\w.+-])[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)*\\.[a-zA-Z]{2,}")
/**
 * At least 8 characters: an optional +, a digit, six or more digits, hyphens, spaces or
 * parentheses, then a digit. "12345678" matches and "1234567" does not; the lookarounds skip
 * digits inside URLs, queries and words.
 */
internal val phonePattern = Pattern.compile("(?<![\\w/.:=?&#%@+-])\\+?\\d[\\d\\- ()]{6,}\\d(?![\\w/])")

/**
 * Splits a message text into text, link, email, phone and image pieces. Joined together the
 * pieces give the text back (whitespace the classifier drops is put back). Null for no text.
 */
fun classifyParts(text: String?): List<TextSegment>? {
    // Null or blank text gives null, never an empty list.
    if (text.isNullOrBlank()) return null
    val segments = PatternClassifier()
        .setDefaultType(MessageType.TEXT)
        .addRule(linkPattern, MessageType.LINK)
        .addRule(imagePattern, MessageType.IMAGE)
        .addRule(emailPattern, MessageType.EMAIL)
        .addRule(phonePattern, MessageType.PHONE)
        .classify(text)

    val parts = ArrayList<TextSegment>()
    var cursor = 0
    for (segment in segments) {
        // Each segment is searched for from cursor onward, in the classifier's order; one that
        // cannot be found is skipped, and its characters come back as gap text before the next
        // segment that is found, or in the tail.
        val start = text.indexOf(segment.text, cursor)
        if (start < 0) continue
        // Gap text, such as whitespace the classifier dropped, is put back as text, so joining the
        // pieces rebuilds the input.
        if (start > cursor) addText(parts, text.substring(cursor, start))
        if (segment.type == MessageType.TEXT) addText(parts, segment.text) else parts.add(segment)
        cursor = start + segment.text.length
    }
    // Whatever follows the last segment that was found is added as trailing text.
    if (cursor < text.length) addText(parts, text.substring(cursor))
    return parts
}

/**
 * Adds to the last piece when that piece is text, so text such as "Hi" followed by a gap of " "
 * becomes a single piece "Hi ".
 */
private fun addText(parts: MutableList<TextSegment>, text: String) {
    val last = parts.lastOrNull()
    if (last?.type == MessageType.TEXT) {
        parts[parts.size - 1] = TextSegment(last.text + text, MessageType.TEXT)
    } else {
        parts.add(TextSegment(text, MessageType.TEXT))
    }
}
