/*
 * Each start sets the alarm and stops the service at once; onBind returns null, so it cannot be
 * bound.
 */
package com.eldadex.oppa.money.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.eldadex.oppa.money.receiver.Alarm

/**
 * Started at app start and on boot: sets the daily Alarm that checks the stored tasks.
 */
class CheckChangeStatusService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Alarm().SetAlarm(applicationContext)
        // Passing startId leaves the service running if a newer start request arrived meanwhile.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
