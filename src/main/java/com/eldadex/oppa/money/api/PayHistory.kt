/*
 * The payout array is private, exposed only through getData, and may be null.
 */
package com.eldadex.oppa.money.api

/**
 * Answer of getPayHistory: the worker's payouts.
 */
class PayHistory {
    private var data: Array<Pay>? = null

    fun getData(): Array<Pay>? = data
}
