/*
 * Reads the recorder's tuning values from BuildConfig once, when the object is first used, and
 * converts each to the numeric type its callers compute with.
 */
package us.mellalio.pocketbridge

import us.mellalio.pocketbridge.recorder.BuildConfig

/** The recorder's settings from its BuildConfig, typed as the code reads them. */
object PhoneConfig {
    /**
     * Adts.header is called with this rate and requires it to be one of its ADTS rates, so any
     * other value makes each encoded frame throw.
     */
    val sampleRate: Int = BuildConfig.PHONE_SAMPLE_RATE.toInt()
    /**
     * Bits per second: it is passed to the encoder's KEY_BIT_RATE, and BYTES_PER_SECOND divides it
     * by 8.
     */
    val aacBpsPerChannel: Int = BuildConfig.PHONE_AAC_BPS_PER_CHANNEL.toInt()
    val chunkMin: Int = BuildConfig.PHONE_CHUNK_MIN.toInt()
    /**
     * Seconds; PhoneRecorder multiplies by sampleRate for the probe length, so 2.0 at 16000 Hz
     * gives 32000 samples.
     */
    val probeS: Double = BuildConfig.PHONE_PROBE_S.toDouble()
    /**
     * The threshold that Levels.allDead compares the probe's dBFS with.
     */
    val deadChannelDbfs: Double = BuildConfig.PHONE_DEAD_CHANNEL_DBFS.toDouble()
    val calendarSlackMin: Double = BuildConfig.PHONE_CALENDAR_SLACK_MIN.toDouble()

    val triggerChordWindowMs: Long = BuildConfig.PHONE_TRIGGER_CHORD_WINDOW_MS.toLong()
    val triggerQuietMs: Long = BuildConfig.PHONE_TRIGGER_QUIET_MS.toLong()
    val triggerOfferTimeoutS: Long = BuildConfig.PHONE_TRIGGER_OFFER_TIMEOUT_S.toLong()
    /**
     * Milliseconds of the short buzz that Buzz.short_ gives.
     */
    val triggerPulseMs: Long = BuildConfig.PHONE_TRIGGER_PULSE_MS.toLong()
    /**
     * Milliseconds of the long buzz that Buzz.long_ gives.
     */
    val triggerLongMs: Long = BuildConfig.PHONE_TRIGGER_LONG_MS.toLong()

    val ownerToneFirstHz: Double = BuildConfig.PHONE_OWNER_TONE_FIRST_HZ.toDouble()
    val ownerToneSecondHz: Double = BuildConfig.PHONE_OWNER_TONE_SECOND_HZ.toDouble()
    val ownerToneNoteMs: Double = BuildConfig.PHONE_OWNER_TONE_NOTE_MS.toDouble()
    val ownerToneGain: Double = BuildConfig.PHONE_OWNER_TONE_GAIN.toDouble()
    val ownerPrintMinRecordings: Int = BuildConfig.PHONE_OWNER_PRINT_MIN_RECORDINGS.toInt()

    val vadThreshold: Double = BuildConfig.PHONE_VAD_THRESHOLD.toDouble()
    val vadWindowS: Double = BuildConfig.PHONE_VAD_WINDOW_S.toDouble()
    val vadMinVoiced: Double = BuildConfig.PHONE_VAD_MIN_VOICED.toDouble()
    val endSilenceS: Double = BuildConfig.PHONE_END_SILENCE_S.toDouble()
    val endNeverSpokeS: Double = BuildConfig.PHONE_END_NEVER_SPOKE_S.toDouble()
    val tailMarginS: Double = BuildConfig.PHONE_TAIL_MARGIN_S.toDouble()
}
