/*
 * Stores five integer settings in the app's default SharedPreferences, each read and written
 * through a getter and setter pair under its own fixed key. Getters fall back to a default when
 * the key has never been set.
 */
package com.eldadex.oppa.money.preferences

import android.content.Context
import android.preference.PreferenceManager

object Prices {

    /**
     * These key strings are what is persisted, so changing one makes previously stored values
     * unreachable and the getter returns its default again.
     */
    private val MINIMAL_PRICE_EMPLOYER = "MINIMAL_PRICE_EMPLOYER"
    private val REVIEW_PRICE_EMPLOYER = "REVIEW_PRICE_EMPLOYER"
    private val THIRD_DAY_PRICE_EMPLOYER = "THIRD_DAY_PRICE_EMPLOYER"
    private val GOOD_REVIEW_TOP_EMPLOYER = "GOOD_REVIEW_TOP_EMPLOYER"
    private val PROCENT_FOR_REFERAL = "PROCENT_FOR_REFERAL"


    /**
     * Returns 1 until setMinimalPrice has stored a value.
     */
    fun getMinimalPrice(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(MINIMAL_PRICE_EMPLOYER, 1)
    }

    fun setMinimalPrice(context: Context, price: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // A null price throws NullPointerException here, before anything is written, so the stored
        // value stays unchanged.
        editor.putInt(MINIMAL_PRICE_EMPLOYER, price!!)
        // apply updates the in-memory preferences at once, so a following getter sees the new
        // value, while the disk write happens in the background.
        editor.apply()
    }


    fun getReviewPrice(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(REVIEW_PRICE_EMPLOYER, 1)
    }

    fun setReviewPrice(context: Context, price: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(REVIEW_PRICE_EMPLOYER, price!!)
        editor.apply()
    }

    fun getThirdDayPrice(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(THIRD_DAY_PRICE_EMPLOYER, 1)
    }

    fun setThirdDayPrice(context: Context, price: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(THIRD_DAY_PRICE_EMPLOYER, price!!)
        editor.apply()
    }

    fun getGoodReviewTopPrice(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(GOOD_REVIEW_TOP_EMPLOYER, 1)
    }

    fun setGoodReviewTopPrice(context: Context, price: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(GOOD_REVIEW_TOP_EMPLOYER, price!!)
        editor.apply()
    }

    /**
     * Unlike the price getters, which default to 1, this one defaults to 15 when the key is unset.
     */
    fun getPercentForReferal(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PROCENT_FOR_REFERAL, 15)
    }

    fun setPercentForReferal(context: Context, price: Int?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(PROCENT_FOR_REFERAL, price!!)
        editor.apply()
    }

}
