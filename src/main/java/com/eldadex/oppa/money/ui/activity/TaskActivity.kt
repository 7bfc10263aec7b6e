package com.eldadex.oppa.money.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.preferences.Prices
import com.eldadex.oppa.money.ui.controllers.TaskController
import com.eldadex.oppa.money.utils.DataBaseManager
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.TasksListeners
import com.eldadex.oppa.money.utils.TimerToReview
import com.eldadex.oppa.money.utils.changeStateLL
import com.eldadex.oppa.money.utils.declension
import com.eldadex.oppa.money.utils.enabledLL
import com.eldadex.oppa.money.utils.getFormattedDate
import com.eldadex.oppa.money.utils.getRatesList
import com.eldadex.oppa.money.utils.isReadyToCompleteThirdDay
import com.eldadex.oppa.money.utils.notEnabledLL
import com.squareup.picasso.Picasso

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_task_layout.*

class TaskActivity : BaseActivity(), View.OnClickListener, TasksListeners {

    private var taskController: TaskController? = null
    private val order = TaskHeap.getCurrentTask()
    private val searchUrl = "https://play.google.com/store/search?q="
    private val installUrl = "https://play.google.com/store/apps/details?id="
    private val realm = Realm.getDefaultInstance()
    private var dataBaseManager: DataBaseManager? = null
    var readyToCheckFirstTask: Boolean = false
    private var isAppInstalled = false
    private var launchAppTime: Long? = null
    private var resumeInAppTime: Long? = null
    private var isReviewWritten = false
    // 1 = launch the app, 2 = like reviews, 3 = write a review
    private var typeTask = 0
    internal var dateThirdDay: Long? = null
    private var timerToReview: TimerToReview? = null
    private var thirdDayTextCounter = 5


    override fun noMoneyOnTask() {
        showDialogNoMoneyOnTask()
    }

    override fun startPerfomSuccess(delay: Long, date: Long) {
        L.d("startPerfomSuccess")
        changeStateLL(secondTaskLL, start15secAppBTN, counterTaskTV2, activity)
        dateThirdDay = date
        changeTextThirdDay(date)

        notEnabledLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, applicationContext)
        counterTaskTV3.background = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_text)

        if (TaskHeap.review_delay){
            timerToReview = TimerToReview(timerTV, object : TimerToReview.OnStopListener {
                override fun onStop() {
                    enabledLL(thirdTaskLL, writeReviewBTN, getString(R.string.write), counterTaskTV3,
                            applicationContext, this@TaskActivity)
                }
            }, delay)
            timerToReview?.startTimer()
        } else {
            enabledLL(thirdTaskLL, writeReviewBTN, getString(R.string.write), counterTaskTV3, applicationContext, this)
        }
    }

    override fun perfomGoodReviewTopSuccess() {
        changeStateLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, activity)
    }

    override fun perfomReviewSuccess() {
        changeStateLL(thirdTaskLL, writeReviewBTN, counterTaskTV3, activity)
        setListeners()
        enabledLL(fourthTaskLL, likeReviewsBTN, "Выполнить", counterTaskTV4, applicationContext, this)
    }

    private fun setListeners() {
        findInstallBTN!!.setOnClickListener(this)
        start15secAppBTN!!.setOnClickListener(this)
        writeReviewBTN!!.setOnClickListener(this)
        likeReviewsBTN!!.setOnClickListener(this)
        startThirdDayBTN!!.setOnClickListener(this)
    }

    override fun perfomThirdDaySuccess() {
        changeStateLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, activity)
    }

    override fun readyToPerfomSuccess(url: String) {
        readyToCheckFirstTask = true
        isAppInstalled = true
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun failure() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_layout)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener({ finish() })

        AppPreferences.setWatchedApp(this)

        if (order != null) {
            taskController = TaskController(this.applicationContext, this, order)
        }

        setPrices()

        if (order == null) finish() else {
            setListeners()

            Picasso.get().load("https://" + order!!.icon).fit().into(iconIV)
            titleTV.text = order!!.name
            descriptionTV.text = order!!.category
            toolbarTV.text = getString(R.string.budget) + declension(order!!.price_one_install_employer.toInt(), resources.getStringArray(R.array.rubles))

            dataBaseManager = DataBaseManager(this.applicationContext)

            val ratesList = getRatesList()
            var ratingsWithReview = getString(R.string.write_positive_review) + ratesList[0] +
                    when (ratesList[0]) {
                        4 -> getString(R.string.ratings)
                        else -> getString(R.string.rating)
                    }
            val reviewTime = dataBaseManager!!.getReviewTime(order!!._id)

            if (!order!!.startThirdDayCompleted) {
                taskController?.checkOrder()
            }

            if (order!!.searchInstallCompleted) {
                changeStateLL(firstTaskLL, findInstallBTN, counterTaskTV1, this)
            }

            if (order!!.start15secCompleted) {
                L.d("start15secCompleted")
                changeStateLL(secondTaskLL, start15secAppBTN, counterTaskTV2, activity)

                if (order!!.writeReviewCompleted) {
                    changeStateLL(thirdTaskLL, writeReviewBTN, counterTaskTV3, activity)
                    L.d("writeReviewCompleted")
                } else {
                    if (TaskHeap.review_delay) {
                        if (order!!.start15secCompleted && reviewTime != 0L) {
                            val timeNow = System.currentTimeMillis()
                            if (timeNow >= reviewTime) {
                                enabledLL(thirdTaskLL, writeReviewBTN, getString(R.string.write), counterTaskTV3, applicationContext, this)

                                notEnabledLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, activity)
                                writeReviewBTN.setOnClickListener(this)
                            } else {
                                notEnabledLL(thirdTaskLL, writeReviewBTN, counterTaskTV3, applicationContext)

                                counterTaskTV3.background = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_text)

                                timerToReview = TimerToReview(timerTV, object : TimerToReview.OnStopListener {
                                    override fun onStop() {
                                        enabledLL(thirdTaskLL, writeReviewBTN, getString(R.string.write), counterTaskTV3,
                                                applicationContext, this@TaskActivity)
                                    }
                                }, (reviewTime - timeNow) / 1000)
                                timerToReview?.startTimer()

                                notEnabledLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, activity)
                            }
                        }
                    }

                }


                if (order!!.likeReviewsCompleted) {
                    L.d("likeReviewsCompleted")
                    changeStateLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, activity)
                }

                if (order!!.startThirdDayCompleted) {
                    L.d("startThirdDayCompleted")
                    changeStateLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, activity)
                }

            } else {
                if (order!!.searchInstallCompleted) {
                    disable3Btns(applicationContext)
                } else {
                    disableBtns(applicationContext)
                }
            }

            if (order!!.review_words != "") {
                ratingsWithReview = getString(R.string.write_positive_review_with_words) + order!!.review_words + getString(R.string.and_set_5)
            }

            if (order!!.review_wish != "") {
                ratingsWithReview += getString(R.string.review_wish) + order!!.review_wish + "."
            }

            descriptionReviewTV.text = ratingsWithReview

            if (order!!.search_request == "") {
                firstTaskDescriptionTV.setText(R.string.install_app_after_click)
                findInstallBTN.setText(R.string.install)
            }

            if (order!!.description_step1 == null) {
                firstTaskDescriptionTV.setText(R.string.install_app_after_click)
            } else {
                firstTaskDescriptionTV.text = order!!.description_step1
                findInstallBTN.setText(R.string.install)
            }

            if (order!!.description_step2 == null) {
                secondTaskDescriptionTV.setText(R.string.start_second_task)
            } else {
                secondTaskDescriptionTV.text = order!!.description_step2
            }

            if (!order!!.with_review) {
                thirdTaskLL.visibility = View.GONE
                thirdDayTextCounter--
                fourthTaskTV.text = getString(R.string.like_minimum_5_reviews)
                counterTaskTV4.text = "3"
            }

            if (!order!!.good_review_top) {
                fourthTaskLL.visibility = View.GONE
                thirdDayTextCounter--
            }

            if (!order!!.open_3_day) {
                fifthTaskLL.visibility = View.GONE
            }

            thirdDayTV.text = getString(R.string._third_day_no_number)

            counterTaskTV5.text = thirdDayTextCounter.toString()

            if (order!!.date_third_day != 0L) {
                dateThirdDay = order!!.date_third_day
                changeTextThirdDay(dateThirdDay!!)
                if (dateThirdDay != null) {
                    if (!isReadyToCompleteThirdDay(dateThirdDay!!)) {
                        runOnUiThread {
                            notEnabledLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, applicationContext)
                        }
                    }
                }
            }
        }

    }

    private fun setPrices() {
        setPriceText(minimalPriceTV, Prices.getMinimalPrice(applicationContext))
        setPriceText(reviewPriceTV, Prices.getReviewPrice(applicationContext))
        setPriceText(goodReviewTopPriceTV, Prices.getGoodReviewTopPrice(applicationContext))
        setPriceText(thirdDayPriceTV, Prices.getThirdDayPrice(applicationContext))
    }

    private fun disableBtns(context: Context) {
        runOnUiThread {
            notEnabledLL(secondTaskLL, start15secAppBTN, counterTaskTV2, context)
            notEnabledLL(thirdTaskLL, writeReviewBTN, counterTaskTV3, context)
            notEnabledLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, context)
            notEnabledLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, context)
        }
    }

    private fun disable3Btns(context: Context) {
        runOnUiThread {
            notEnabledLL(thirdTaskLL, writeReviewBTN, counterTaskTV3, context)
            notEnabledLL(fourthTaskLL, likeReviewsBTN, counterTaskTV4, context)
            notEnabledLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, context)
        }
    }

    private fun launchApp() {
        try {
            startActivity(packageManager.getLaunchIntentForPackage(order!!.bundle))
            launchAppTime = System.currentTimeMillis()
            typeTask = 1
        } catch (e: Exception) {
            e.printStackTrace()
            showToastInstallApp()
        }
    }

    private fun onInstallClicked() {
        if (order!!.search_request == "") {
            checkTaskReady(0)
        } else {
            checkTaskReady(1)
        }
        isAppInstalled = true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.findInstallBTN -> onInstallClicked()
            R.id.start15secAppBTN -> launchApp()
            R.id.writeReviewBTN -> {
                goToApp()
                isReviewWritten = true
                launchAppTime = System.currentTimeMillis()
                typeTask = 3
            }
            R.id.likeReviewsBTN -> {
                goToApp()
                launchAppTime = System.currentTimeMillis()
                typeTask = 2
            }
            R.id.startThirdDayBTN -> {
                if (isPackageInstalled(order!!.bundle)) {
                    if (dateThirdDay != null) {
                        if (!isReadyToCompleteThirdDay(dateThirdDay!!)) {
                            Toast.makeText(applicationContext, getString(R.string.third_task) + getFormattedDate(dateThirdDay!!), Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                    taskController!!.prefomThirdDay()
                    startActivity(packageManager.getLaunchIntentForPackage(order!!.bundle))
                } else {
                    changeStateLL(fifthTaskLL, startThirdDayBTN, counterTaskTV5, activity)
                    dataBaseManager!!.setStartThirdCompleted(order)
                    Toast.makeText(applicationContext, R.string.you_deled_app_so_task_cant_complete, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkTaskReady(type: Int) {
        progressRl.visibility = View.VISIBLE
        taskController!!.readyToPerfom(type)
    }

    private fun goToApp() {
        if (isPackageInstalled(order!!.bundle)) {
            val url = installUrl + order!!.bundle + "&hl=ru"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            showToastInstallApp()
        }
    }

    private fun isPackageInstalled(packagename: String?): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    private fun showToastInstallApp() {
        Toast.makeText(applicationContext, R.string.install_app_at_first, Toast.LENGTH_LONG).show()
    }

    private fun showDialogLaunchApp() {
        MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, R.color.black_alpha_70))
                .title("Вы провели недостаточно времени в приложении, вернитесь назад и подождите 30 секунд.")
                .btnStackedGravity(GravityEnum.END)
                .positiveText("Вернуться")
                .onPositive { dialog, which -> launchApp() }
                .canceledOnTouchOutside(true)
                .build()
                .show()
    }


    override fun onDestroy() {
        super.onDestroy()
        if (timerToReview != null) {
            timerToReview?.stop()
        }
        realm.close()
        if (dataBaseManager != null) {
            dataBaseManager?.closeRealm()
        }
    }

    override fun onResume() {
        super.onResume()

        L.d("isAppInstalled = " + isAppInstalled + " readyToCheckFirstTask = " +
                readyToCheckFirstTask)

        if (isAppInstalled) {
            if (readyToCheckFirstTask) {
                if (isPackageInstalled(order!!.bundle)) {
                    dataBaseManager!!.setSearchInstallCompleted(order)
                    changeStateLL(firstTaskLL, findInstallBTN, counterTaskTV1, activity)
                    enabledLL(secondTaskLL, start15secAppBTN, getString(R.string.start), counterTaskTV2, applicationContext, this)
                    findInstallBTN!!.setOnClickListener(this)
                } else {
                    showDialogAppNotInstalled()
                }
            }
        }
        isAppInstalled = false
        readyToCheckFirstTask = false
        if (launchAppTime != null) {
            resumeInAppTime = System.currentTimeMillis()
            val calcTime = ((resumeInAppTime!!) - (launchAppTime!!)) / 1000
            L.d("calcTime = $calcTime")
            if (calcTime < 30 && typeTask == 1) {
                launchAppTime = null
                showDialogLaunchApp()
            } else {
                if (calcTime < 10) {
                    if (typeTask == 2) {
                        Toast.makeText(applicationContext, R.string.like_min_5_revies, Toast.LENGTH_LONG).show()
                    } else if (typeTask == 3) {
                        Toast.makeText(applicationContext, R.string.dont_try_to_hack_us, Toast.LENGTH_LONG).show()
                    }
                } else {
                    L.d("typeTask")
                    progressRl.visibility = View.VISIBLE
                    when (typeTask) {
                        1 -> taskController!!.startPerfom()
                        2 -> taskController!!.perfomGoodReviewTop()
                        3 -> if(isReviewWritten) {
                            taskController!!.perfomReview()
                            isReviewWritten = false
                        }
                    }
                }
            }
            launchAppTime = null
        }

        progressRl.visibility = View.GONE
    }


    private fun changeTextThirdDay(date: Long) {
        runOnUiThread {
            thirdDayTV.text = getString(R.string.this_task_will_be_avaible) + getFormattedDate(date) +
                    getString(R.string.dont_delete_app_3_days)
        }
        counterTaskTV5.background = ContextCompat.getDrawable(applicationContext, R.drawable.rounded_text)
    }

    private fun setPriceText(tv: TextView?, price: Int?) {
        tv!!.text = "+" + price + getString(R.string.price_znak)
    }

    private fun enableButtons() {
        enabledLL(fourthTaskLL, likeReviewsBTN, getString(R.string.likes_btn), counterTaskTV4, applicationContext, this)
    }

    private fun showDialogAppNotInstalled() {
        MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, R.color.black_alpha_70))
                .title("Установка приложения не завершена.")
                .btnStackedGravity(GravityEnum.END)
                .positiveText("Повторить")
                .onPositive { dialog, which -> onInstallClicked() }
                .canceledOnTouchOutside(true)
                .build()
                .show()
    }

    private fun showDialogNoMoneyOnTask() {
        MaterialDialog.Builder(this)
                .titleColor(ContextCompat.getColor(this, R.color.black_alpha_70))
                .title("К сожалению, в заказе закончились деньги.")
                .btnStackedGravity(GravityEnum.END)
                .positiveText("Закрыть")
                .onPositive { dialog, which -> finish() }
                .onNegative { dialog, which -> finish() }
                .canceledOnTouchOutside(true)
                .build()
                .show()
    }
}
