package us.mellalio.pocketbridge

/** Parameters of the rule that decides when talk has ended. */
data class TalkRule(
    val windowS: Double,
    val minVoiced: Double,
    val silenceS: Double,
    val neverSpokeS: Double,
    val marginS: Double,
) {
    /**
     * Builds a new rule on each access, so config changes apply to the next caller.
     */
    companion object {
        /** Read from config on every access. */
        val configured get() = TalkRule(
            windowS = PhoneConfig.vadWindowS,
            minVoiced = PhoneConfig.vadMinVoiced,
            silenceS = PhoneConfig.endSilenceS,
            neverSpokeS = PhoneConfig.endNeverSpokeS,
            marginS = PhoneConfig.tailMarginS,
        )
    }
}
