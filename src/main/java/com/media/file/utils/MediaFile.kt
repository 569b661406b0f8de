/*
 * Recognises audio by file extension after stripping the query, fragment and directories. A name
 * without a dot never matches.
 */
package com.media.file.utils

private val audioExtensions = setOf("mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "amr", "opus", "3gp", "wma", "mid", "midi")

/** True for a name, path or url whose extension is an audio format, e.g. "v.mp3" or "a/b.OGG?x=1". */
fun String.isAudio(): Boolean =
    substringBefore('?').substringBefore('#').substringAfterLast('/')
        .substringAfterLast('.', "").lowercase() in audioExtensions
