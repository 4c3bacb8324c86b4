/*
 * Runs a foreground service that owns a media session with remote, relative volume control. The
 * system then delivers volume keys as onAdjustVolume directions instead of moving a stream itself.
 * Each direction goes to TriggerHub.press, and keys that are not part of a chord go back through
 * TriggerHub.handBack. onStartCommand checks TriggerPlan against the stored switch, goes
 * foreground with the listening notification and builds the session once. onDestroy stops the
 * silent track and releases the session. The companion starts or stops the service from the
 * setting, and posts the start offer that TriggerHub falls back to.
 */
package com.zalsarex.volume

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder
import androidx.core.app.NotificationCompat
import us.mellalio.pocketbridge.PhoneConfig

/**
 * Foreground service for the volume-button trigger: a MediaSession
 * ("OrlægTrigger") with remote volume playback receives the volume keys
 * and feeds them to the [TriggerHub]. A looping silent track keeps the
 * session playing.
 */
class TriggerListener : Service() {
    /**
     * Null until startSession runs. The check in onStartCommand keeps repeated start commands from
     * building a second session.
     */
    private var session: MediaSession? = null
    /**
     * The looping silent track. It is stopped and released in onDestroy.
     */
    private var silence: AudioTrack? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With the switch off, the service stops, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!TriggerPlan.standing(VolumeSettings.triggerOn(this))) {
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground can throw when the system refuses the foreground start. The service then
        // logs and stops instead of crashing.
        try {
            startForeground(NOTIFICATION, listening(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } catch (e: Exception) {
            VolumeLog.add(this, "The volume trigger could not restart (${e.javaClass.simpleName}); open this app to switch it on again")
            stopSelf()
            return START_NOT_STICKY
        }
        // Removes any pending start offer on every start command.
        getSystemService(NotificationManager::class.java).cancel(START_NOTIFICATION)
        if (session == null) startSession()
        // If the system recreates the service, onStartCommand checks the switch again before
        // anything is set up.
        return START_STICKY
    }

    override fun onDestroy() {
        // Both are null if the session was never built. The track is stopped before it is
        // released.
        silence?.run { stop(); release() }
        session?.run { isActive = false; release() }
        super.onDestroy()
    }

    private fun startSession() {
        val s = MediaSession(this, "OrlægTrigger")
        s.setCallback(object : MediaSession.Callback() {})
        // Relative control delivers only a direction. The maximum of 100 and current value of 50
        // are never updated here.
        s.setPlaybackToRemote(object : VolumeProvider(
            VolumeProvider.VOLUME_CONTROL_RELATIVE, 100, 50
        ) {
            override fun onAdjustVolume(direction: Int) {
                // A zero direction leaves onAdjustVolume without any report.
                val key = when {
                    direction > 0 -> Key.UP
                    direction < 0 -> Key.DOWN
                    else -> return
                }
                // One timestamp serves both press and handBack, so the chord window and the
                // handed-back key see the same moment.
                val now = System.currentTimeMillis()
                val triggered = TriggerHub.press(
                    this@TriggerListener, VolumeKeys.From.SESSION, key, now,
                )
                // A key that is not part of the chord has to move the
                // system volume itself.
                if (!triggered) {
                    TriggerHub.handBack(this@TriggerListener, key, now)
                }
            }
        })
        // No transport actions are offered, only the playing state.
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(0)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build()
        )
        // The session must be active for the system to route volume keys to it.
        s.isActive = true
        // Static mode needs the whole buffer up front: 8000 samples × 2 bytes per 16-bit mono
        // sample = 16000 bytes, exactly one second at SILENCE_RATE.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SILENCE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(SILENCE_RATE * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        track.write(ShortArray(SILENCE_RATE), 0, SILENCE_RATE) // 1 s of quiet
        // Loop points are in frames, from 0 to 8000, the whole buffer. A count of -1 repeats
        // without end.
        track.setLoopPoints(0, SILENCE_RATE, -1)
        track.play()
        silence = track
        session = s
    }

    /**
     * Called on every start command. Creating a channel that already exists does not change it.
     */
    private fun listening(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                LISTEN_CHANNEL, "Listening for volume up + down together",
                NotificationManager.IMPORTANCE_MIN
            )
        )
        return NotificationCompat.Builder(this, LISTEN_CHANNEL)
            .setSmallIcon(R.drawable.ic_status_mark)
            .setContentTitle("Listening for volume up + down together")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val LISTEN_CHANNEL = "trigger_listening"
        private const val START_CHANNEL = "trigger_start"
        /**
         * 8 is the ongoing listening notification and 9 the start offer.
         */
        private const val NOTIFICATION = 8
        const val START_NOTIFICATION = 9
        /**
         * The sample rate in Hz, and also the sample count of the one-second buffer.
         */
        private const val SILENCE_RATE = 8000

        /** Let the standing state follow the setting. */
        fun sync(c: Context) {
            // Uses the same check as onStartCommand, so a service started here with the switch off
            // would stop itself at once.
            if (TriggerPlan.standing(VolumeSettings.triggerOn(c))) {
                c.startForegroundService(Intent(c, TriggerListener::class.java))
            } else {
                c.stopService(Intent(c, TriggerListener::class.java))
            }
        }

        /**
         * Offers the start of a recording as a high-priority notification
         * whose full-screen and content intent open TriggerActivity.
         */
        fun offerStart(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    START_CHANNEL, "Start recording",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            // The intent carries no arm extra. TriggerActivity therefore stops a running recording
            // or records at once.
            val open = PendingIntent.getActivity(
                c, 0, Intent(c, TriggerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE,
            )
            nm.notify(
                START_NOTIFICATION,
                NotificationCompat.Builder(c, START_CHANNEL)
                    .setSmallIcon(R.drawable.ic_status_mark)
                    .setContentTitle("Start recording with this phone")
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setTimeoutAfter(PhoneConfig.triggerOfferTimeoutS * 1000)
                    .setContentIntent(open)
                    .setFullScreenIntent(open, true)
                    .build()
            )
        }
    }
}
