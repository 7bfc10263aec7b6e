/*
 * Lets the user request a payout of their balance to a wallet. The balance arrives through the
 * MONEY_COUNT extra, and the commission and minimum transfer are read from AppPreferences for
 * display and checks. Tapping pay validates the fields and then runs a captcha; the captcha
 * callback sends the payment request on an IO thread and handles the result on the main thread.
 * Any server response closes the screen, while a request error enables the button again for
 * another try.
 */
package com.eldadex.oppa.money.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.utils.checkConnection
import com.eldadex.oppa.money.utils.showCaptcha

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_payments.*

class PaymentsActivity : BaseActivity() {

    // Whole-ruble balance passed in by the caller; it stays 0 if the extra is missing, and a 0
    // balance then fails the minimum-transfer check on pay.
    var myMoneyCount: Int = 0
    // Sent as the currency parameter of the payment request; the spinner's only entry sets it to
    // the same value it starts with.
    var currency: Int = 45

    // Built once per activity instance through UpmobApi.Factory.
    private val upmobApi : UpmobApi = UpmobApi.Factory.create()

    companion object {
        val MONEY_COUNT = "MONEY_COUNT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        myMoneyCount = intent.getIntExtra(MONEY_COUNT, 0)



        L.d("myMoneyCount 2 = $myMoneyCount")

        val spinnerPayType = ArrayList<String>()
        // The list has one entry, so the spinner offers one method; its label is the string
        // resource followed by the commission percent and a closing '%)'.
        spinnerPayType.add(getString(R.string.yandex_money)+AppPreferences.getCommission(applicationContext)+"%)")


        // Создаем адаптер ArrayAdapter с помощью списка способов оплаты и стандартной разметки элемента spinner
        val adapter = ArrayAdapter(this,
                android.R.layout.simple_spinner_item, spinnerPayType)

        // Определяем разметку для использования при выборе элемента
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Применяем адаптер к элементу spinner
        payTypeSPNR.adapter = adapter

        minMoneyTV.text = getString(R.string.min_price)+AppPreferences.getMinTransfer(applicationContext) + "₽"
        balanceTV.text = myMoneyCount.toString() + "₽"

        // Only position 0 is handled, which matches the single list entry; any other position
        // would leave the hint and currency unchanged.
        payTypeSPNR.onItemSelectedListener = object : AdapterView.OnItemSelectedListener  {

            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                when(position) {
                    0 -> {
                        walletIdET.setHint(R.string.enter_yandex_number)
                        currency = 45
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        verifyRL.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wallet-guide.example/named-wallet-instructions"))
            startActivity(browserIntent)
        }



        payBTN.setOnClickListener {
                // Checks run in order: empty fields, balance below the minimum transfer, then
                // amount above the balance. The amount must parse as a number.
                if(walletIdET.text==null || countMoneyET.text==null || walletIdET.text.toString() == "" || countMoneyET.text.toString() == "") {
                    Toast.makeText(applicationContext, R.string.enter_all_poles, Toast.LENGTH_LONG).show()
                } else if(myMoneyCount < AppPreferences.getMinTransfer(applicationContext).toDouble()) {
                        // Example: with a balance of 30 and a minimum of 50, this branch shows the
                        // minimum message whatever amount is typed; with a balance of 100, a
                        // minimum of 50 and an amount of 150, the next branch reports insufficient
                        // funds.
                        Toast.makeText(applicationContext, getString(R.string.minimal_price_count) + AppPreferences.getMinTransfer(applicationContext) + " руб.", Toast.LENGTH_LONG).show()
                    } else if(myMoneyCount < countMoneyET.text.toString().toDouble()) {
                        Toast.makeText(applicationContext, R.string.not_enought_money, Toast.LENGTH_LONG).show()
                    } else {

                        // Disabled before the captcha so repeated taps start no second payment;
                        // the error branch below enables it again for a retry.
                        payBTN.isEnabled = false
                        payBTN.isClickable = false


                        // The payment request is built only inside the captcha callback, so it
                        // carries the captcha answer; the wallet and amount are read from the
                        // fields at that moment, not at tap time.
                        showCaptcha(applicationContext, { captcha: String ->
                            L.d("showCaptcha response = $captcha")

                            // Arguments go in this order: captcha, user id, wallet, amount text,
                            // currency, device id, the current time in milliseconds as text, and
                            // the Gaid value, which must be non-null or the !! throws.
                            upmobApi.getPayments(captcha,
                                            AppPreferences.getMyId(applicationContext),
                                            walletIdET.text.toString(),
                                            countMoneyET.text.toString(),
                                            currency.toString(),
                                            AppPreferences.getMyDeviceId(applicationContext),
                                            System.currentTimeMillis().toString(),
                                            AppPreferences.getGaid(applicationContext)!!)
                                            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                                    .subscribe({ it ->
                                                L.d("getPayments response = ${it.toString()}")

                                                // Response "1" shows the success message; "-3", or
                                                // any other response with a non-empty desc, shows
                                                // that desc; otherwise a generic payment error is
                                                // shown.
                                                if (it!=null && it.response == "1") {
                                                    Toast.makeText(applicationContext, R.string.successfull_payment, Toast.LENGTH_LONG).show()

                                                } else if(it.response == "-3"){
                                                    Toast.makeText(applicationContext, it.desc, Toast.LENGTH_LONG).show()
                                                } else if(it.desc!=""){
                                                    Toast.makeText(applicationContext, it.desc, Toast.LENGTH_LONG).show()
                                                } else {
                                                    Toast.makeText(applicationContext, R.string.error_payment, Toast.LENGTH_LONG).show()

                                                }
                                                // Runs after every response branch, so the button is
                                                // never enabled again on this path; only the error
                                                // handler below keeps the screen open.
                                                finish()
                                            },
                                            {
                                                // On a request error the screen stays open for a
                                                // retry and a connection check runs.
                                                payBTN.isEnabled = true
                                                payBTN.isClickable = true
                                                checkConnection(applicationContext)
                                                it.printStackTrace()
                                            })
                        })



                }


        }
    }

}
