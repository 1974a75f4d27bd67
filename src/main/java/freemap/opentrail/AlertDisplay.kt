/*
 * Alerts the user to a new note in three ways: an in-app dialog, the default notification sound if
 * the device has one, and a system notification that reopens MainActivity. The notification
 * builder is made once in init and reused by every display call. On Android O and above it is tied
 * to a channel created there.
 */
package freemap.opentrail

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

class AlertDisplay(private val ctx: Context) {
    private var notificationBuilder: Notification.Builder?=null

    init {
        val manager=ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Android O and above drops notifications that have no channel, so the channel must
            // exist before the builder uses its id.
            val channel=NotificationChannel("opentrail_alerts", "OpenTrail Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
            this.notificationBuilder = Notification.Builder(this.ctx, channel.id)

        }
        else {
            this.notificationBuilder = Notification.Builder(this.ctx)
        }

    }

    fun display(msg:String, alertId:Int) {
        AlertDialog
            .Builder(this.ctx)
            .setPositiveButton("OK",null)
            .setMessage(msg)
            .show()

        val ringToneUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        if(ringToneUri!=null) {
            val ringtone=RingtoneManager.getRingtone(this.ctx.applicationContext,ringToneUri)
            ringtone?.play()

        }

        val intent=Intent(this.ctx,MainActivity::class.java)
        // These flags bring an existing MainActivity forward instead of stacking a new copy on
        // top.
        intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent rather
        // than creating another.
        val pendingIntent=PendingIntent.getActivity(this.ctx,0,intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder=notificationBuilder?.setContentTitle("New note")?.setContentText(msg)?.setSmallIcon(R.drawable.poi)?.setContentIntent(pendingIntent)

        val notif=builder?.build()

        if(notif!=null) {
            val notifManager=ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // A notification posted with the same alertId replaces the earlier one rather than
            // adding a second.
            notifManager.notify(alertId,notif)
        }

    }
}
