package us.mellalio.pocketbridge

/**
 * What the phone can know about its environment: whether its sensor is
 * covered, whether it is moving, and whether an event is under way.
 */
data class Surroundings(
    val covered: Boolean,
    val moving: Boolean,
    val inEvent: Boolean,
)
