package com.example.bottomnavigation.ui

import android.os.Build
import android.view.View
import android.widget.Button
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.api.YoutubeOrders
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.adapters.TasksAdapter
import com.eldadex.oppa.money.ui.fragments.BaseOrdersFragment
import com.eldadex.oppa.money.utils.getAppVersion
import com.eldadex.oppa.money.utils.isPackageInstalled
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.VungleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TasksFragment : BaseOrdersFragment() {

    val upmobApi: UpmobApi = UpmobApi.create()

    companion object {
        val TAG: String = TasksFragment::class.java.simpleName
        fun newInstance(): TasksFragment {
            return TasksFragment()
        }
    }

    /**
     * Fetches regular orders and shows those that still need doing. If none remain, it offers a
     * rewarded video if one is allowed and can play, and otherwise falls back to YouTube orders.
     */
    override fun loadOrders() {
        refreshSRL!!.isRefreshing = true
        val myId: String = AppPreferences.getMyId(context!!)
        val myDeviceId = AppPreferences.getMyDeviceId(context)
        val my_os_ver = Build.VERSION.RELEASE

        val appVersion = getAppVersion(context)

        // The request runs on the io scheduler and the result is handled on the main thread,
        // because the callback touches views.
        upmobApi.getOrdersToPerfom(myId, myDeviceId, "android", my_os_ver, appVersion, 0,
            AppPreferences.getGaid(context!!)!!
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result ->
                    TaskHeap.review_delay = result.review_delay != ""
                    // remember each lottery id once in a comma-separated list
                    if (result.lottery_id != "") {
                        // Matching ",id," only finds whole entries, so id 12 is not mistaken for a
                        // match inside ",112,". Each new id is appended followed by a comma.
                        if (!AppPreferences.getLotteryIds(context!!)
                                .contains("," + result.lottery_id + ",")) {
                            AppPreferences.setLotteryIds(
                                context!!,
                                AppPreferences.getLotteryIds(context!!) + result.lottery_id + ","
                            )
                        }
                    }
                    // The spinner is cleared before the response code is checked, so it also stops
                    // when the response is not "1".
                    refreshSRL!!.isRefreshing = false
                    // Only "1" counts as success. Any other value leaves the list and the
                    // empty-state views as they were.
                    if (result.response  == "1") {
                        L.d("onResponse result = $result")
                        (activity as MainActivity).setMoney(result.count_money_r.toDouble())
                        AppPreferences.setCheckedToGoogle(context!!, result.is_checked)
                        L.d("onResponse result = " + result.showRewarded)
                        val orders = result.orders
                        val ords = java.util.ArrayList<Order>()
                        // A success response with a null order list throws here.
                        for (i in orders!!.indices) {
                            L.d("onResponse order = " + orders[i])
                            // skip apps that are already installed or recorded as installed
                            if (!isPackageInstalled(orders[i].bundle, context))
                                // An order is kept only if its package is absent on the device and
                                // the local database has no install record for it.
                                if (!dataBaseManager!!.isAppInstalled(orders[i].bundle)) {
                                    ords.add(orders[i])
                                }
                        }
                        if (ords.size > 0) {
                            requireView().findViewById<Button>(R.id.groupVkTV).visibility =
                                View.GONE
                            noTasksLL.visibility = View.GONE
                            tasksRV!!.visibility = View.VISIBLE
                            // The order is reversed, so the last order in the server list is shown
                            // first.
                            ords.reverse()
                            tasksRV!!.adapter = TasksAdapter(
                                context!!, ords, null, TasksAdapter.TASK, dataBaseManager!!, 1
                            )
                        } else if (result.showRewarded && VungleHelper.canPlayAd()) {
                            // no orders left: the adapter offers the rewarded video instead
                            tasksRV!!.adapter = TasksAdapter(
                                context!!, null, null, TasksAdapter.TASK, dataBaseManager!!, 2
                            )
                            requireView().findViewById<Button>(R.id.groupVkTV).visibility = View.GONE
                            noTasksLL.visibility = View.GONE
                            tasksRV!!.visibility = View.VISIBLE
                        } else {
                            // The YouTube request is made only when no regular order is shown and
                            // no rewarded video is offered.
                            loadYoutubeOrders()
                        }
                    }
                },
                { error ->
                    // A failed load stops the spinner and shows the empty state.
                    refreshSRL!!.isRefreshing = false
                    noTasksLL.visibility = View.VISIBLE
                    tasksRV!!.visibility = View.GONE
                    error.printStackTrace()
                }
            )
    }

    /**
     * Shows the YouTube orders, or the "no tasks" view when the list is null or empty.
     */
    fun loadYoutubeOrders() {
        val myId: String = AppPreferences.getMyId(context!!)
        val myDeviceId = AppPreferences.getMyDeviceId(context)
        val my_os_ver = Build.VERSION.RELEASE

        upmobApi.getOrdersToPerfomYoutube(myId, myDeviceId, "android", my_os_ver,
            AppPreferences.getGaid(context!!)!!
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result ->
                    L.d("getOrdersToPerfomYoutube result = " + result.response)
                    L.d("getOrdersToPerfomYoutube orders = " + result.toString())
                    L.d("getOrdersToPerfomYoutube getMyId = " + AppPreferences.getMyId(context!!))
                    if (result.response  == "1") {
                        val orders = result.youtubeOrders
                        if (orders != null && orders.isNotEmpty()) {
                            val ords = java.util.ArrayList<YoutubeOrders>()
                            for (i in orders.indices) {
                                ords.add(orders[i])
                            }
                            requireView().findViewById<Button>(R.id.groupVkTV).visibility =
                                View.GONE
                            noTasksLL.visibility = View.GONE
                            tasksRV!!.visibility = View.VISIBLE
                            ords.reverse()
                            // Regular orders are passed as null, so this adapter holds only the
                            // YouTube list.
                            tasksRV!!.adapter = TasksAdapter(
                                context!!, null, ords, TasksAdapter.TASK, dataBaseManager!!, 1
                            )
                        } else {
                            // The empty state replaces the list.
                            noTasksLL.visibility = View.VISIBLE
                            noTasksTV!!.text = getString(R.string.noo_tasks)
                            tasksRV!!.visibility = View.GONE
                        }
                    }
                },
                { error ->
                    error.printStackTrace()
                }
            )
    }
}
