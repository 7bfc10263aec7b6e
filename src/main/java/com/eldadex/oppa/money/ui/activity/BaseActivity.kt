/*
 * Base activity that gives subclasses an up button which closes the screen: enableHomeUpBack shows
 * and enables the action bar's home button, and onOptionsItemSelected finishes the activity when
 * it is tapped.
 */
package com.eldadex.oppa.money.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.eldadex.oppa.money.utils.convertDpToPixel

open class BaseActivity : AppCompatActivity() {

    private var ab: ActionBar? = null
    val activity : Activity
        get()  { return this }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    /**
     * Needs an action bar already in place; with none, the !! throws. The 8dp left padding is
     * applied only if the home view is found.
     */
    fun enableHomeUpBack() {
        ab = supportActionBar
        ab!!.setHomeButtonEnabled(true)
        ab!!.setDisplayHomeAsUpEnabled(true)
        ab!!.show()
        val image = findViewById<ImageView>(android.R.id.home)
        if (image != null) {
            val pad = Math.round(convertDpToPixel(8f, applicationContext))
            image.setPadding(pad, 0, 0, 0)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onClosedActivity()
        }
        return true
    }

    fun onClosedActivity() {
        finish()
    }
}
