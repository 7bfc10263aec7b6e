/*
 * Drives one order's task steps against the remote API for the current user and device. Each
 * public method sends the order id and the stored user, device and advertising ids, takes the
 * reply on the main thread, and on a "1" response records the step in the local database and
 * reports to the shared TasksListeners. readyToPerfom comes first, behind a captcha, and gives the
 * Play Store link to open. startPerfom schedules the review time, and checkOrder may close the
 * whole order locally through closeOrder.
 */
package com.eldadex.oppa.money.ui.controllers

import android.content.Context
import android.widget.Toast

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.utils.DataBaseManager
import com.eldadex.oppa.money.utils.TasksListeners
import com.eldadex.oppa.money.utils.checkConnection
import com.eldadex.oppa.money.utils.showCaptcha
import com.eldadex.oppa.money.utils.showToastTaskCompleted

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * One instance serves the single Order passed in, so every call reports progress for that order
 * only.
 */
class TaskController(var context: Context, val tasksListeners: TasksListeners, private val order: Order) {
    private val upmobApi: UpmobApi = UpmobApi.Factory.create()
    private val searchUrl = "https://play.google.com/store/search?q="
    private val installUrl = "https://play.google.com/store/apps/details?id="
    /**
     * Built from the same context, so database writes happen on the main thread inside the reply
     * handlers.
     */
    private var dataBaseManager: DataBaseManager = DataBaseManager(context)

    /**
     * type 0 picks the direct app-details link and any other value picks the search link. A stored
     * cpiUrl overrides both.
     */
    fun readyToPerfom(type: Int) {
        // The API call runs only inside the captcha callback, with the token it supplies. The
        // advertising id is force-unwrapped, so a missing one throws before any request is made.
        showCaptcha(context) { captchaToken ->
            upmobApi.readyToPerfom(captchaToken, order._id,
                    AppPreferences.getMyId(context),
                    AppPreferences.getMyDeviceId(context), AppPreferences.getGaid(context)!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({ result ->
                        when {
                            // Replies other than "1" and "-2" are ignored, and neither the toast
                            // nor any listener call happens.
                            result.response == "1" -> {
                                dataBaseManager.addToActiveTask(order)
                                Toast.makeText(context, R.string.you_have_10_minutes, Toast.LENGTH_LONG).show()
                                var url: String? = null
                                when {
                                    type == 0 -> //install
                                        url = installUrl + order.bundle + "&hl=ru"
                                    else -> //search install
                                        url = searchUrl + order.search_request + "&c=apps&hl=ru"
                                }
                                // A non-empty cpiUrl replaces the Play Store link. With bundle "x"
                                // and type 0 the link would be installUrl + "x&hl=ru", unless
                                // cpiUrl is set.
                                if (order.cpiUrl != "") {
                                    url = order.cpiUrl
                                }
                                // url is always assigned by now, despite the nullable type.
                                tasksListeners.readyToPerfomSuccess(url)
                            }
                            // On "-2" the order is not added to the active tasks, and the listener
                            // gets failure().
                            result.response == "-2" -> {
                                Toast.makeText(context, R.string.no_money_on_task, Toast.LENGTH_LONG).show()
                                tasksListeners.failure()
                            }
                        }
                    }, { error ->
                        checkConnection(context)
                        // On a transport error the listener is not called, so the caller's waiting
                        // state must not depend on a callback.
                        error.printStackTrace()
                    })
        }

    }

    /**
     * Reports the third-day step. Only a "1" reply marks it done locally and notifies the
     * listener. Any other reply is silent.
     */
    fun prefomThirdDay() {
        upmobApi.perfomThirdDay(order._id,
                AppPreferences.getMyId(context),
                AppPreferences.getMyDeviceId(context), AppPreferences.getGaid(context)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    when {
                        result.response == "1" -> {
                            showToastTaskCompleted(context)
                            dataBaseManager.setStartThirdCompleted(order)
                            tasksListeners.perfomThirdDaySuccess()
                        }
                    }
                }, { error ->
                    checkConnection(context)
                    error.printStackTrace()
                })
    }

    /**
     * Same pattern as prefomThirdDay, but for the like-review step.
     */
    fun perfomGoodReviewTop() {
        upmobApi.perfomGoodReviewTop(order._id,
                AppPreferences.getMyId(context),
                AppPreferences.getMyDeviceId(context), AppPreferences.getGaid(context)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    when {
                        result.response == "1" -> {
                            showToastTaskCompleted(context)
                            dataBaseManager.setLikeReviewCompleted(order)
                            tasksListeners.perfomGoodReviewTopSuccess()
                        }
                    }
                }, { error ->
                    checkConnection(context)
                    error.printStackTrace()
                })
    }

    /**
     * Same pattern, for the write-review step.
     */
    fun perfomReview() {
        upmobApi.perfomReview(order._id,
                AppPreferences.getMyId(context),
                AppPreferences.getMyDeviceId(context), AppPreferences.getGaid(context)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    when {
                        result.response == "1" -> {
                            showToastTaskCompleted(context)
                            dataBaseManager.setWriteReviewCompleted(order)
                            tasksListeners.perfomReviewSuccess()
                        }
                    }
                }, { error ->
                    checkConnection(context)
                    error.printStackTrace()
                })
    }

    /**
     * Reports the first run of the app. On success it also stores the server's date for the
     * third-day step and schedules when a review becomes due.
     */
    fun startPerfom() {
        L.d("startPerfom")
        upmobApi.startPerfom(order._id,
                AppPreferences.getMyId(context),
                AppPreferences.getMyDeviceId(context), AppPreferences.getGaid(context)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    L.d("result.response = " + result.response)
                    when {
                        result.response == "1" -> {
                            showToastTaskCompleted(context)
                            dataBaseManager.setStart15SecCompleted(order)
                            dataBaseManager.setDate3dayCompleted(order, result.date)
                            val currentTime: Long = System.currentTimeMillis()
                            // Default delay of 60000 ms (one minute), used when the order has no
                            // review or no minutes_to_review.
                            var timeReviewMillis:Long = System.currentTimeMillis() + 60000
                            if (order.with_review) {
                                if(order.minutes_to_review!=null) {
                                    // The minutes arrive as a string. For example "5" gives 5 *
                                    // 60000 = 300000 ms. A non-numeric value throws here.
                                    timeReviewMillis = System.currentTimeMillis() + Integer.parseInt(order.minutes_to_review) * 60000
                                }
                                // Entries accumulate as "<id>&<millis>," in one preference string,
                                // e.g. "abc&1000,". A repeated call for the same order appends a
                                // second entry.
                                val id = order._id+"&"+timeReviewMillis + ","
                                // The first entry is stored alone, and later ones are concatenated
                                // onto the existing string.
                                if (AppPreferences.getReviewTimes(context)==null) {
                                    AppPreferences.setReviewTimees(context, id)
                                } else {
                                    AppPreferences.setReviewTimees(context, AppPreferences.getReviewTimes(context)+id)
                                }
                            }
                            // Saved even when the order has no review, using the one-minute
                            // default.
                            dataBaseManager.setReviewTime(order, timeReviewMillis)
                            // The value is passed in whole seconds. timeReviewMillis was read
                            // after currentTime, so the difference can exceed the delay by a few
                            // ms. Integer division floors it, e.g. 300003 ms gives 300.
                            tasksListeners.startPerfomSuccess((timeReviewMillis - currentTime)/1000, result.date)

                        }
                    }
                }, { error ->
                    checkConnection(context)
                    error.printStackTrace()
                })
    }

    fun checkOrder() {
        upmobApi.getOrder(
                AppPreferences.getMyId(context),
                order._id,
                AppPreferences.getGaid(context)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    val isShowTask = result.order!!.count_money_r!!.toInt() > result.order!!.price_one_install!!.toInt()
                    // isShowTask is true only while count_money_r is strictly greater than
                    // price_one_install. With 50 and 50 it is false.
                    L.d("isShowTask = " + isShowTask)
                    if (!isShowTask) {
                        // The order is closed only if it is still in the local database. A missing
                        // record means nothing changes and no listener call is made.
                        val orderFromDb = dataBaseManager.getOrderById(order._id)
                        if (orderFromDb != null) {
                            closeOrder()
                        }
                    }
                }, { error ->
                    checkConnection(context)
                    error.printStackTrace()
                })
    }
    /**
     * Marks every step of the order as done and the task as finished, then tells the listener
     * there is no money left. It makes no network call.
     */
    fun closeOrder() {
        dataBaseManager.setLikeReviewCompleted(order)
        dataBaseManager.setSearchInstallCompleted(order)
        dataBaseManager.setStartThirdCompleted(order)
        dataBaseManager.setWriteReviewCompleted(order)
        // Runs after the individual step flags, so the finished state is recorded once all steps
        // are set.
        dataBaseManager.setTaskFinished(order)
        tasksListeners.noMoneyOnTask()

    }
}
