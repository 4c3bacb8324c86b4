package us.mellalio.pocketbridge

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** The trigger's buzzes: a short one as a recording starts, a long one as it stops. */
object Buzz {
    fun short_(c: Context) = buzz(c, PhoneConfig.triggerPulseMs)

    fun long_(c: Context) = buzz(c, PhoneConfig.triggerLongMs)

    private fun buzz(c: Context, ms: Long) =
        c.getSystemService(Vibrator::class.java)
            .vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
}
