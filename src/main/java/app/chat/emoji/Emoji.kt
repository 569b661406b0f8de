package app.chat.emoji

/** An emoji found by its shortcode (alias), e.g. "smile" → "😄". */
class Emoji(val shortcode: String, val unicode: String?)
