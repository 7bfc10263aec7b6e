/*
 * Runs the app's main screen after login: a toolbar showing the coin balance, and a bottom
 * navigation that swaps three tab fragments inside one container. On creation, a user with no
 * stored token is sent to LoginActivity. Otherwise the activity restores the selected tab, wires
 * the navigation listener, shows HOME on a fresh start, requests price settings and starts
 * CheckChangeStatusService. A tab switch detaches the current fragment, then reattaches the target
 * fragment if one is found by tag or adds a new one. Each resume reloads the employer's balance
 * and account values and stores them in preferences.
 */
package com.example.bottomnavigation.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.example.bottomnavigation.extension.active
import com.example.bottomnavigation.helper.BottomNavigationPosition
import com.example.bottomnavigation.helper.createFragment
import com.example.bottomnavigation.helper.findNavigationPositionById
import com.example.bottomnavigation.helper.getTag
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.UILApplication
import com.eldadex.oppa.money.api.MyInfoModel
import com.eldadex.oppa.money.api.PricesModel
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.preferences.Prices
import com.eldadex.oppa.money.service.CheckChangeStatusService
import com.eldadex.oppa.money.ui.activity.LoginActivity
import com.eldadex.oppa.money.utils.CoinsToolbarView
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.checkConnection
import com.eldadex.oppa.money.utils.VungleHelper
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import unnamed.CheckToGoogle

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var toolbar: Toolbar
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var uilApplication: UILApplication
    /**
     * Bundle key holding the selected tab's menu id, not its index; the id is mapped back through
     * findNavigationPositionById.
     */
    private val KEY_POSITION = "keyPosition"
    /**
     * Selected tab, HOME by default; restored from the saved bundle before the views are built.
     */
    private var navPosition: BottomNavigationPosition = BottomNavigationPosition.HOME

    /**
     * Whole-number balance, truncated from a double, so 12.9 becomes 12.
     */
    var countMoney: Int = 0

    val upmobApi : UpmobApi = UpmobApi.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An empty token ends here: finish() drops this activity so Back does not return to it,
        // and the lateinit views are never assigned.
        if (AppPreferences.getToken(applicationContext).equals("")){
            startActivity(Intent(this@MainActivity.applicationContext, LoginActivity::class.java))
            finish()
        } else {
            VungleHelper.initVungle(applicationContext)
            // This must run before initBottomNavigation, since active() highlights
            // navPosition.position; otherwise a recreated screen would highlight HOME.
            restoreSaveInstanceState(savedInstanceState)

            setContentView(R.layout.activity_main)

            uilApplication = application as UILApplication
            toolbar = findViewById<CoinsToolbarView>(R.id.coinsToolBar)!!.toolbar
            bottomNavigation = findViewById(R.id.bottom_navigation)

            setSupportActionBar(toolbar)
            initBottomNavigation()
            // Fragments are created only on a fresh start; after recreation the FragmentManager
            // restores them itself.
            initFragment(savedInstanceState)

            findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setTitle(getString(R.string.new_tasks))
            // A tapped reminder opens the active tasks tab (the notifications item, see
            // createFragment).
            if (savedInstanceState == null && intent.getBooleanExtra(TaskHeap.OPEN_ACTIVE_TASKS, false)) {
                // Setting selectedItemId invokes onNavigationItemSelected, which sets the title
                // and swaps the fragment. It is skipped on recreation so the user's tab is kept.
                bottomNavigation.selectedItemId = R.id.notifications
            }

            // Runs once per creation, unlike the balance request in onResume.
            savePrices()
            startService(Intent(this, CheckChangeStatusService::class.java))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_POSITION, navPosition.id)
        super.onSaveInstanceState(outState)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The field is updated before switching, so it is saved even when switchFragment returns
        // false.
        navPosition = findNavigationPositionById(item.itemId)
        L.d("navPosition = " + navPosition)

        when (navPosition){
            BottomNavigationPosition.HOME -> findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setTitle(getString(R.string.new_tasks))
            BottomNavigationPosition.NOTIFICATIONS -> findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setTitle(getString(R.string.active_tasks))
            BottomNavigationPosition.DASHBOARD -> findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setTitle(getString(R.string.finished_tasks))
        }
        // False, meaning the tab's fragment is already added, tells BottomNavigationView not to
        // mark the item as selected.
        return switchFragment(navPosition)
    }

    private fun restoreSaveInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.also {
            // A bundle without the key falls back to HOME's id.
            navPosition = findNavigationPositionById(it.getInt(KEY_POSITION, BottomNavigationPosition.HOME.id))
        }
    }

    private fun initBottomNavigation() {
        bottomNavigation.active(navPosition.position)
        bottomNavigation.setOnNavigationItemSelectedListener(this)
    }

    private fun initFragment(savedInstanceState: Bundle?) {
        // The Elvis operator makes switchFragment run only when the bundle is null.
        savedInstanceState ?: switchFragment(BottomNavigationPosition.HOME)
    }

    private fun switchFragment(navPosition: BottomNavigationPosition): Boolean {
        val fragment = supportFragmentManager.findFragment(navPosition)

        // Reselecting the visible tab does nothing.
        if (fragment.isAdded) return false

        detachFragment()
        attachFragment(fragment, navPosition.getTag())
        // Runs the committed transactions now, so a quick second tap sees updated isAdded,
        // isDetached and container state.
        supportFragmentManager.executePendingTransactions()

        return true
    }

    private fun FragmentManager.findFragment(position: BottomNavigationPosition): Fragment {
        // A fragment found by tag is reused with its state; otherwise createFragment supplies a
        // new one that is not yet added.
        return findFragmentByTag(position.getTag()) ?: position.createFragment()
    }

    private fun detachFragment() {
        // Detaching keeps the fragment in the manager under its tag, so findFragment can return it
        // later. On the first switch the container is empty and nothing is detached.
        supportFragmentManager.findFragmentById(R.id.container)?.run {
            supportFragmentManager.beginTransaction().detach(this).commit()
        }
    }

    private fun attachFragment(fragment: Fragment, tag: String) {
        // A detached fragment is attached again, while a new one is added under its tag so
        // findFragmentByTag can locate it later; either fades in.
        if (fragment.isDetached) supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).attach(fragment).commit()
        else supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.container, fragment, tag).commit()
    }

    private fun savePrices(){
        // A stored gaid is required; a null value throws here before any request is made.
        val gaid = AppPreferences.getGaid(applicationContext)!!

        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where preferences are written.
        upmobApi.getPriceConfig("1231445", gaid)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                        Consumer<PricesModel> {
                            result: PricesModel? ->
                            L.d("result = " + result)
                            if (result != null) {
                                // Each field is converted with toInt and stored through Prices,
                                // replacing the values from earlier launches.
                                Prices.setMinimalPrice(applicationContext, result.MINIMAL_PRICE_EMPLOYER!!.toInt())
                                Prices.setReviewPrice(applicationContext, result.REVIEW_PRICE_EMPLOYER!!.toInt())
                                Prices.setThirdDayPrice(applicationContext, result.THIRD_DAY_PRICE_EMPLOYER!!.toInt())
                                Prices.setGoodReviewTopPrice(applicationContext, result.GOOD_REVIEW_TOP_EMPLOYER!!.toInt())
                                Prices.setPercentForReferal(applicationContext, result.PROCENT_FOR_REFERAL!!.toInt())
                            }
                        },
                        Consumer<Throwable> {
                            // On failure checkConnection is called and no prices are written, so
                            // previously stored values remain.
                            e -> checkConnection(applicationContext)
                            e.printStackTrace()
                        }

                )
    }

    /**
     * Keeps the toolbar and countMoney in step; toInt truncates, so 7.99 shows 7.99 but stores 7.
     */
    fun setMoney(count : Double){
        findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setCoinsCountTV(count)
        countMoney = count.toInt()
    }

    override fun onResume() {
        super.onResume()
        CheckToGoogle(this)

        var myId = AppPreferences.getMyId(applicationContext)
        val gaid = AppPreferences.getGaid(applicationContext)!!

        // Repeats on every resume, so the balance refreshes after returning from other screens or
        // apps.
        upmobApi.getMyInfoEmployer(myId, "android", gaid)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(
                        Consumer<MyInfoModel> {
                            result: MyInfoModel? ->
                            findViewById<CoinsToolbarView>(R.id.coinsToolBar)?.setCoinsCountTV(result?.employer?.count_money_r!!.toDouble())

                            countMoney = result?.employer?.count_money_r!!.toDouble().toInt()
                            // The employer's _id is stored as the referral id, together with
                            // commission and min_transfer, for later reads from AppPreferences.
                            AppPreferences.setMyReferalId(applicationContext, result!!.employer!!._id!!)

                            AppPreferences.setCommission(applicationContext, result.commission!!)
                            AppPreferences.setMinTransfer(applicationContext, result.min_transfer!!)
                        },
                        Consumer<Throwable> {
                            // Same handling as in savePrices: the toolbar, countMoney and
                            // preferences keep their previous values.
                            e -> checkConnection(applicationContext)
                            e.printStackTrace()
                        }

                )
    }
}
