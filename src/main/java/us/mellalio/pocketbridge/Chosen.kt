package us.mellalio.pocketbridge

/**
 * The input a session captures: the [Layout], and the channels among it
 * that are still live.
 */
data class Chosen(val layout: Layout, val live: List<Int>)
