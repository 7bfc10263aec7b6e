/*
 * On the boot-completed broadcast, starts CheckChangeStatusService; broadcasts with any other
 * action are ignored.
 */
package com.eldadex.oppa.money.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.service.CheckChangeStatusService

class BootReceiver : BroadcastReceiver() {

    internal var alarm = Alarm()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            L.d("test CheckChangeStatusService run 1")
            // Failures from startService are caught and printed, so they do not propagate out of
            // onReceive.
            try {
                context.startService(Intent(context, CheckChangeStatusService::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
