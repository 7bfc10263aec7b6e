/*
 * Shows status-bar notifications that open MainActivity, then plays the default notification
 * sound. sendNotif handles an order: it stores the order in the shared TaskHeap.currentTask field
 * and flags the intent with TaskHeap.OPEN_ACTIVE_TASKS before posting. sendParseNotif takes its
 * title and text from the caller and puts no extras on the intent. Both post under notification id
 * 1, so each new notification replaces whichever one is showing, and both end by calling
 * playSound.
 */
package com.eldadex.oppa.money.receiver

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import com.example.bottomnavigation.ui.MainActivity
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.utils.TaskHeap

object NotificationManager {


    interface NotificationListener {
        fun onNotification()
    }

    fun sendNotif(context: Context, order: Order, textMessage : String) {
        val contentTitle : String = context.resources.getString(R.string.app_name)
        L.d("sendNotif$textMessage")
        val notificationManager: android.app.NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.putExtra(TaskHeap.OPEN_ACTIVE_TASKS,true)
        // Written when the notification is posted, not when it is tapped, so a second order
        // notification overwrites the order set by the first.
        TaskHeap.currentTask = order
        // The request code keeps the low 28 bits of the clock, which gives a non-negative Int that
        // differs between calls, so each order notification gets its own PendingIntent instead of
        // reusing an earlier one.
        val contentIntent = PendingIntent.getActivity(context,
                (System.currentTimeMillis() and 0xfffffff.toLong()).toInt(), notificationIntent,0)



        val builder = NotificationCompat.Builder(context)
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_alpha)


        val n : Notification = builder.setTicker(contentTitle).setAutoCancel(true).setContentTitle(contentTitle).setContentText(textMessage).build()
        n.flags = n.flags or Notification.FLAG_AUTO_CANCEL

        notificationManager.notify(1, n)
        playSound(context)
    }

    fun playSound(context: Context) {
        // Any exception from looking up or playing the ringtone is printed and dropped, so a sound
        // failure leaves the posted notification in place.
        try {
            val notification =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(context, notification)
            r.play()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }


    fun sendParseNotif(context: Context, title: String, message : String) {
        val contentTitle : String = title


        val notificationManager: android.app.NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        val notificationIntent = Intent(context, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,0)



        val builder = NotificationCompat.Builder(context)
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_alpha)


        val n : Notification = builder.setTicker(contentTitle).setAutoCancel(true).setContentTitle(contentTitle).setContentText(message).build()
        n.flags = n.flags or Notification.FLAG_AUTO_CANCEL

        notificationManager.notify(1, n)
        playSound(context)
    }

}
