/*
 * The order is handed over through TaskHeap and the video shown in the WebView or in an outside
 * app. A VideoTimer counts seconds times replays, and its stop listener sends the reward call on
 * the io scheduler and handles the answer on the main thread.
 */
package com.eldadex.oppa.money.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.utils.DataBaseManager
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.VideoTimer
import com.eldadex.oppa.money.utils.checkConnection
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_youtube_task.*

/**
 * A YouTube task: the video plays for its seconds (replay_count times), then startPerfomYoutube
 * pays the reward and the order is stored as finished. Leaving earlier stops the count.
 */
class YoutubeTaskActivity : BaseActivity() {

    private val upmobApi = UpmobApi.create()
    // Read when the activity is constructed, so TaskHeap.setYoutubeTask must run before the screen
    // starts; a later change is not seen here.
    private val order = TaskHeap.getYoutubeTask()
    private var videoTimer: VideoTimer? = null
    private var dataBaseManager: DataBaseManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_task)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        // A missing order finishes before the database and the timer exist, which is why onDestroy
        // uses null-safe calls.
        if (order == null) {
            finish()
            return
        }
        dataBaseManager = DataBaseManager(applicationContext)
        titleTV.text = order.name
        descriptionTV.text = order.description
        priceTV.text = order.count_earning_employer_r + " \u20BD"
        if (order.icon != "") {
            Picasso.get().load(order.icon).fit().into(iconIV)
        }

        // An empty or null url falls back to a watch page built from id_youtube.
        val url = if (order.url.isNullOrEmpty()) "https://www.youtube.com/watch?v=" + order.id_youtube else order.url!!
        // With to_browser "1" another app plays the video while the timer here still counts.
        if (order.to_browser == "1") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            videoWV.settings.javaScriptEnabled = true
            videoWV.loadUrl(url)
        }

        // Missing, non-numeric, zero or negative counts all become 1: seconds "30" with
        // replay_count "2" gives a 60-second timer, and replay_count "x" gives 30.
        val seconds = (order.seconds_count?.toLongOrNull() ?: 1L).coerceAtLeast(1L)
        val replays = (order.replay_count?.toLongOrNull() ?: 1L).coerceAtLeast(1L)
        videoTimer = VideoTimer(seconds * replays, timerTV, this,
                VideoTimer.OnStopListener { startPerfomYoutube() },
                VideoTimer.OnReloadListener { videoWV.reload() }, seconds)
        videoTimer!!.startTimer()
    }

    private fun startPerfomYoutube() {
        // order!! holds because the timer that calls this starts only after the null check.
        upmobApi.startPerfomYoutube(order!!._id,
                AppPreferences.getMyId(applicationContext),
                AppPreferences.getMyDeviceId(applicationContext), "android",
                AppPreferences.getGaid(applicationContext)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Any other response stores nothing and leaves the screen open.
                    if (it.response == "1") {
                        dataBaseManager?.addToFinishedTaskYoutube(order)
                        Toast.makeText(applicationContext, R.string.youtube_task_completed, Toast.LENGTH_LONG).show()
                        finish()
                    }
                }, {
                    // A failed call only checks the connection and logs; nothing retries it.
                    checkConnection(applicationContext)
                    it.printStackTrace()
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        videoTimer?.stop()
        dataBaseManager?.closeRealm()
    }
}
