package app.core.model.message

/** Place of a message in a run of messages from one author (FIRST is the oldest). */
enum class MessagePosition { FIRST, MIDDLE, LAST, SINGLE }
