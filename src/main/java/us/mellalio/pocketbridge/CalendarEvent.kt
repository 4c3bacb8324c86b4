package us.mellalio.pocketbridge

/** A calendar event that a recording may overlap, from [startMs] to [endMs]. Plain data. */
data class CalendarEvent(
    val title: String,
    val startMs: Long,
    val endMs: Long,
)
