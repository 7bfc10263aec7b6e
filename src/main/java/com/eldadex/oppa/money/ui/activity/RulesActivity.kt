/*
 * Shows the rules screen, with a toolbar titled from the rules_users string and a back arrow that
 * finishes the activity. Its one button opens a fixed web page through an ACTION_VIEW intent,
 * handled by whatever app the system picks. It extends AppCompatActivity directly rather than
 * BaseActivity.
 */
package com.eldadex.oppa.money.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.eldadex.oppa.money.R
import kotlinx.android.synthetic.main.activity_rules.*

class RulesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rules)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = getString(R.string.rules_users)

        rulesBTN.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://zen.yandex.ru/media/id/5a81c7365f4967e61ede2176/kak-sdelat-imennoi-koshelek-v-iandeksdengah-ochen-podrobnaia-instrukciia-5a99d05adcaf8e4f9b0e82c9"))
            startActivity(browserIntent)
        }
    }
}
