/*
 * Shows the user's payout history as a vertical list and reloads it from the server on every
 * resume and on each pull-to-refresh. Each load runs on an IO thread and delivers the result on
 * the main thread, where a non-empty list replaces the adapter. If a response arrives while no
 * adapter has ever been set, the screen opens PaymentsActivity and closes itself. The amount
 * passed in by the launcher is kept in moneyCount and handed on to PaymentsActivity.
 */
package com.eldadex.oppa.money.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.adapters.PayHistoryAdapter
import com.eldadex.oppa.money.utils.checkConnection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_payout_history.*

class PayoutHistoryActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    private val upmobApi = UpmobApi.create()

    // Stays null until the first non-empty response. After that, a later empty response leaves the
    // old list on screen and causes no redirect.
    private var payHistoryAdapter : PayHistoryAdapter? = null

    private var verticalLayoutManager : LinearLayoutManager? = null

    internal var moneyCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout_history)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        // Defaults to 0 when the launching intent carries no amount.
        moneyCount = intent.getIntExtra(PaymentsActivity.MONEY_COUNT, 0)

        verticalLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        payHistoryRV.layoutManager = verticalLayoutManager

        createPayoutBTN.setOnClickListener { startPayoutActivity() }

        refresh.setOnRefreshListener(this)

        refresh.setColorSchemeColors(
                ContextCompat.getColor(applicationContext, R.color.colorPrimary))
    }

    override fun onResume() {
        super.onResume()

        // The list reloads on every resume, including a return from PaymentsActivity, so a newly
        // created payout can appear.
        getPayHistory()
    }

    private fun getPayHistory() {

        // The getGaid result is asserted non-null, so a null value throws here before any request
        // is sent.
        upmobApi.getPayHistory(
                AppPreferences.getMyId(applicationContext),
                AppPreferences.getMyDeviceId(applicationContext),
                AppPreferences.getGaid(applicationContext)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    // The spinner is stopped in both the success and error paths, so a refresh
                    // never stays stuck spinning.
                    refresh.isRefreshing = false
                    if (it?.getData() != null && it.getData()!!.isNotEmpty()) {

                        payHistoryAdapter = PayHistoryAdapter(activity, it.getData()!!)
                        payHistoryRV.adapter = payHistoryAdapter
                    }

                    // No payouts to show yet: go straight to creating one
                    if (payHistoryAdapter == null) {
                        startPayoutActivity()
                        // The screen finishes after opening the payout form, so pressing back
                        // there does not return to an empty history.
                        finish()
                    }
                }, {
                    refresh.isRefreshing = false
                    // A failed request shows only the connection check and never redirects, so the
                    // screen stays open for a retry.
                    checkConnection(applicationContext)
                    it.printStackTrace()
                })
    }

    private fun startPayoutActivity() {
        val i = Intent(this, PaymentsActivity::class.java)
        i.putExtra(PaymentsActivity.MONEY_COUNT, moneyCount)
        startActivity(i)
    }

    override fun onRefresh() {
        refresh.isRefreshing = true
        getPayHistory()
    }
}
