/*
 * Receives push messages and turns a data payload into a notification through
 * NotificationManager.sendParseNotif; a notification payload is only logged.
 */
package com.eldadex.oppa.money.service

import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.receiver.NotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        L.d("From: " + remoteMessage.from!!)


        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            L.d("Message data payload: " + remoteMessage.data)
            val data = remoteMessage.data

                // The payload must hold both the title and message keys; if either is missing, the
                // !! assertion throws and no notification is shown.
                NotificationManager.sendParseNotif(applicationContext,  data["title"]!!,  data["message"]!!)

        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            L.d("Message Notification Body: " + remoteMessage.notification!!.body)
        }

    }

}
