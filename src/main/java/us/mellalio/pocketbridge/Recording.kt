package us.mellalio.pocketbridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The audio extensions a finished recording in the spool can have. */
val STREAM_EXTS = setOf("aac", "m4a", "mp3", "wav", "opus")

/** A SimpleDateFormat for [pattern] in UTC, the same whatever the device locale. */
fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** One recording: its day directory, its name, its length in whole seconds and its audio extension. */
data class Recording(
    val date: String,
    val name: String,
    val durationS: Int,
    val ext: String,
) {
    val fileName: String get() = "$name.$ext"

    /** How the drive knows the recording: its day and name. */
    val key: String get() = "$date/$name"

    /** How log lines name the recording. */
    val label: String get() = "$date $name"

    /** The duration as minutes and seconds, for log lines. */
    val length: String get() = String.format(Locale.ROOT, "%d:%02d", durationS / 60, durationS % 60)

    companion object {
        /**
         * The phone's recording that starts at [startMs]: its UTC day, and "PH" with the
         * time after the century, which reads as the recorder's names once "PH" is read as "20".
         */
        fun startingAt(startMs: Long, durationS: Int, ext: String) = Recording(
            utc("yyyy-MM-dd").format(Date(startMs)),
            "PH" + utc("yyMMdd_HHmmss").format(Date(startMs)),
            durationS,
            ext,
        )
    }
}
