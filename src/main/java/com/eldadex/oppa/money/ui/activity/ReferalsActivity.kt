/*
 * Shows the user's referred friends and offers a button that shares an invitation carrying the
 * user's referral id. The friends request is sent once, from onCreate, and is not repeated on
 * resume. When the server reports "1" and the list is non-empty, the heading, list and separator
 * are shown together. Otherwise all three are hidden together.
 */
package com.eldadex.oppa.money.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.UpmobApi
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.adapters.ReferalsAdapter
import com.eldadex.oppa.money.utils.checkConnection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_referals.*

class ReferalsActivity : BaseActivity() {

    private val upmobApi = UpmobApi.create()

    private var verticalLayoutManager : LinearLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referals)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        verticalLayoutManager = LinearLayoutManager(applicationContext,
                LinearLayoutManager.VERTICAL, false)
        referalsRV.layoutManager = verticalLayoutManager

        shareBTN.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // The shared text is the localized invitation, a space, the stored referral id, then a
            // space and the link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.register_with_promo) + " " +
                    AppPreferences.getMyReferalId(applicationContext) + " http://promo.example")
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample image")

            // The share is text only.
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_with)))
        }

        upmobApi.getMyFriends(
                AppPreferences.getMyId(applicationContext),
                AppPreferences.getGaid(applicationContext)!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({
                    // The friends list is read only when the response is "1", because &&
                    // short-circuits. A null list in that case is asserted non-null and throws.
                    if (it.getResponse() == "1" && it.getFriends()!!.isNotEmpty()) {
                        friendsTV.visibility = View.VISIBLE
                        referalsRV.visibility = View.VISIBLE
                        separatorLL.visibility = View.VISIBLE

                        // The adapter receives the application context rather than the activity.
                        val friendsAdapter = ReferalsAdapter(applicationContext, it.getFriends()!!)
                        referalsRV.adapter = friendsAdapter
                    } else {
                        friendsTV.visibility = View.GONE
                        referalsRV.visibility = View.GONE
                        separatorLL.visibility = View.GONE
                    }
                }, {
                    // On failure the visibility of the list views is left unchanged, and only the
                    // connection check runs.
                    checkConnection(applicationContext)
                    it.printStackTrace()
                })

    }
}
