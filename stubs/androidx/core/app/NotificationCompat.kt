/*
 * Stand-in for androidx.core's NotificationCompat (an AAR that no registry here serves): only the
 * members this app calls, handing on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Each builder call is passed straight to the platform Notification.Builder, and the constants
 * come from Notification, so build() returns the platform's notification.
 */
object NotificationCompat {
    const val PRIORITY_MIN = Notification.PRIORITY_MIN
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val CATEGORY_ALARM = Notification.CATEGORY_ALARM

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setTimeoutAfter(ms: Long) = apply { builder.setTimeoutAfter(ms) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) =
            apply { builder.setFullScreenIntent(intent, highPriority) }
        fun build(): Notification = builder.build()
    }
}
