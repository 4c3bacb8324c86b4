package us.mellalio.pocketbridge

/**
 * Filtering keeps the reported order but drops entries, so indexes shift.
 */
object Mics {
    // Device types that count as real microphones.
    val REAL_TYPES = setOf(
        "builtin_mic", "usb_device", "usb_headset",
        "wired_headset", "bluetooth_sco", "ble_headset",
    )

    /** Real mic parts, in reported order. */
    fun real(mics: List<Mic>): List<Mic> =
        mics.filter { it.type in REAL_TYPES }
}
