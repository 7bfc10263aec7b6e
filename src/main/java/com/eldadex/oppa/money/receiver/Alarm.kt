/*
 * Schedules a daily wake-up alarm and, each time it fires, checks locally stored tasks to decide
 * which reminder notifications to post. SetAlarm and CancelAlarm use the same broadcast
 * PendingIntent (request code 1567, targeting this class), so cancel matches what was set. On each
 * firing, onReceive calls checkTask, which reads active third-day and review tasks from
 * DataBaseManager on a new thread. Third-day tasks are tested with compareDates. Review tasks are
 * matched against times stored in AppPreferences, and then the server's reply decides whether a
 * notification is posted on the main thread.
 */
package com.eldadex.oppa.money.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.utils.DataBaseManager
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Random

class Alarm : BroadcastReceiver() {

    private var handler: Handler? = null
    val upmobApi = UpmobApi.create()

    override fun onReceive(context: Context, intent: Intent) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "")
        // checkTask returns as soon as its thread has been started, so this lock covers only the
        // scheduling of that work, not the database and network work itself.
        wl.acquire()

        handler = Handler(Looper.getMainLooper())
        checkTask(context)

        wl.release()
    }

    fun SetAlarm(context: Context) {
        L.d("SetAlarm")
        // The hour falls in 15..18 and the minute in 1..59; for example, nextInt(4)=2 and
        // nextInt(59)=0 give 17:01.
        val hour = 15 + Random().nextInt(4)
        val minute = 1 + Random().nextInt(59)

        val calendar = GregorianCalendar()
        calendar.timeInMillis = System.currentTimeMillis()

        // calTime is today's date at the random hour and minute, with the current seconds and
        // milliseconds copied over.
        val calTime = GregorianCalendar()
        calTime.set(Calendar.DAY_OF_YEAR, calendar[Calendar.DAY_OF_YEAR])
        calTime.set(Calendar.HOUR_OF_DAY, hour)
        calTime.set(Calendar.MINUTE, minute)
        calTime.set(Calendar.SECOND, calendar[Calendar.SECOND])
        calTime.set(Calendar.MILLISECOND, calendar[Calendar.MILLISECOND])
        calTime.set(Calendar.DATE, calendar[Calendar.DATE])
        calTime.set(Calendar.MONTH, calendar[Calendar.MONTH])
        calTime.set(Calendar.YEAR, calendar[Calendar.YEAR])

        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(context, 1567,
                Intent(context, Alarm::class.java), 0)
        // The first trigger is calTime plus one day, that is, tomorrow at the chosen time, and it
        // then repeats every day. Because the PendingIntent matches, calling SetAlarm again
        // replaces the earlier alarm instead of adding a second one.
        manager.setRepeating(AlarmManager.RTC_WAKEUP,
                calTime.timeInMillis + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent)

        L.d("Alarm calTime = " + calTime.timeInMillis + " current time = " +
                System.currentTimeMillis())
    }

    fun CancelAlarm(context: Context) {
        // The Intent and request code must equal those in SetAlarm, or the PendingIntent will not
        // match and nothing is cancelled.
        val intent = Intent(context, Alarm::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 1567, intent, 0)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent)
    }

    private fun checkTask(context: Context) {
        // This try covers only creating and starting the thread; exceptions thrown inside the
        // Runnable are not caught here.
        try {
            Thread(Runnable {
                // This manager is owned by the background thread and is closed after both loops
                // finish.
                val manager = DataBaseManager(context)
                val listThirdDayTasks = manager.activeThirdDayTasks()
                val listReviewTasks = manager.activeReviewTasks()
                L.d("Alarm checkTast")
                // The break means that at most one third-day notification is posted per run: the
                // first task whose date has passed.
                if (listThirdDayTasks != null && listThirdDayTasks.size > 0) {
                    for (i in listThirdDayTasks.indices) {
                        val date = listThirdDayTasks[i].date_third_day
                        if (compareDates(date)) {
                            val id = listThirdDayTasks[i]._id
                            L.d("Alarm checkTast sendnotification")
                            NotificationManager.sendNotif(context,
                                    manager.getOrderById(id)!!,
                                    context.getString(R.string.time_to_open_third_day))
                            break
                        }
                    }
                }
                if (listReviewTasks != null && listReviewTasks.size > 0) {

                    for (i in listReviewTasks.indices) {
                        val id = listReviewTasks[i]._id

                        // entries are stored as "orderId&reviewTime" separated by commas
                        val rev_timerStr = AppPreferences.getReviewTimes(context) ?: break
                        // For example, "a&100,b&200," becomes ["a&100","b&200"], because
                        // dropLastWhile drops the empty entry left by the trailing comma. Task b
                        // is then due once the current time in epoch milliseconds reaches 200.
                        val rev_timer = rev_timerStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (i1 in rev_timer.indices) {
                            val split_rev_timer = rev_timer[i1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            // Every stored entry with this task's id is checked, so duplicate
                            // entries can each trigger a server request.
                            if (id == split_rev_timer[0]) {
                                if (compareDatesReview(split_rev_timer[1].toLong())) {
                                    try {
                                        // The server reply decides whether the review notification
                                        // is still needed; it is posted from the main-thread
                                        // callback, which reads the order through its own manager
                                        // since this thread's one is closed by then.
                                        upmobApi.getOrder(AppPreferences.getMyId(context),
                                                id,
                                                AppPreferences.getGaid(context)!!
                                        ).observeOn(AndroidSchedulers.mainThread())
                                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                .subscribe({
                                                    val isNeedPush = it.isNeed_push
                                                    L.d("isNeedPush = " + isNeedPush)
                                                    if (isNeedPush) {
                                                        val mainManager = DataBaseManager(context)
                                                        NotificationManager.sendNotif(context, mainManager.getOrderById(id)!!, context.getString(R.string.time_to_review))
                                                        mainManager.closeRealm()
                                                    }
                                                }, { it.printStackTrace() })
                                    } catch (e: Exception) {
                                        // This catches only errors raised while building the
                                        // request; errors from the stream itself go to the
                                        // printStackTrace callback above.
                                        e.printStackTrace()
                                    }

                                }
                            }
                        }
                    }
                }
                // The async callbacks started above may still be pending at this point, which is
                // why each of them opens its own manager.
                manager.closeRealm()
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * True once now reaches three days after dateLastPhoto with the hour set to 0, minutes kept:
     * 14:25 on the 1st gives 00:25 on the 4th. Null, or 0 for an order not opened yet, gives false.
     */
    internal fun compareDates(dateLastPhoto: Long?): Boolean {
        if (dateLastPhoto == null || dateLastPhoto == 0L) return false
        val calendar = GregorianCalendar()
        calendar.timeInMillis = System.currentTimeMillis()
        val calendarReview = GregorianCalendar()
        calendarReview.timeInMillis = dateLastPhoto
        calendarReview.add(Calendar.DAY_OF_YEAR, 3)
        calendarReview.set(Calendar.HOUR_OF_DAY, 0)
        if (calendar.timeInMillis >= calendarReview.timeInMillis) {
            L.d("Alarm compare dates true")
            return true
        }
        return false
    }

    /**
     * Returns true once the current time reaches reviewDate in epoch milliseconds; for example,
     * reviewDate 200 with now 300 gives true. A null reviewDate throws at the !! below.
     */
    internal fun compareDatesReview(reviewDate: Long?): Boolean {
        val calendar = GregorianCalendar()
        calendar.timeInMillis = System.currentTimeMillis()
        val calendarReview = GregorianCalendar()
        calendarReview.timeInMillis = reviewDate!!
        if (calendar.timeInMillis >= calendarReview.timeInMillis) {
            L.d("Alarm compare dates true")
            return true
        }
        L.d("Alarm compare compareDatesReview false")
        return false
    }
}
