/*
 * Splits text at every edge of every rule's regex matches and tags each piece with a message type.
 * Rules and the default type are set through chaining setters before classify, which merges all
 * match edges into one sorted set of cut points and slices the text between neighbours.
 */
package app.chat.view

import app.data.message.MessageType
import app.data.message.TextSegment
import java.util.regex.Pattern

/**
 * Used to split text into segments and classify them by pattern rules
 */
class PatternClassifier {

    internal inner class PatternRule(val pattern: Pattern, val type: MessageType)

    private val rules = ArrayList<PatternRule>()
    private var defaultType = MessageType.NONE


    fun setDefaultType(type: MessageType): PatternClassifier {
        defaultType = type
        return this
    }

    fun addRule(pattern: Pattern, type: MessageType): PatternClassifier {
        rules.add(PatternRule(pattern, type))
        return this
    }

    fun classify(editable: CharSequence): List<TextSegment> {

        val map = LinkedHashMap<IntRange, MessageType>()
        val points = sortedSetOf(0)


        for (rule in rules) {
            val m = rule.pattern.matcher(editable)
            while (m.find()) {
                val start = m.start()
                val end = m.end()
                points.add(start)
                points.add(end)
                // A later rule that matches the exact same span overwrites the earlier type.
                map[IntRange(start, end)] = rule.type

            }
        }

        if (points.last() != editable.length)
            points.add(editable.length)

        // A slice gets a rule's type only if it equals a whole match: "hi @bob" with a match at
        // 3..7 yields "hi " with the default type and "@bob" typed, while overlapping matches
        // leave their pieces with the default type.
        return points.zipWithNext()
            .map {
               editable.substring(it.first until it.second) to
                       (map[IntRange(it.first, it.second)] ?: defaultType)
            }
            //remove segments having only white spaces, including \n
            .filter { !it.first.isBlank() && !"([\\n]*)".toRegex().matches(it.first) }
            .map { TextSegment(it.first, it.second) }

    }

}
