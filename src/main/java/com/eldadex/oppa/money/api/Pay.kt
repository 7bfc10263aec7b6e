/*
 * Mutable holder keeping all three values as nullable strings, each null until assigned.
 */
package com.eldadex.oppa.money.api

/**
 * One payout: its amount in roubles, its time in ms and its status.
 */
class Pay {
    var amount: String? = null
    var time: String? = null
    var status: String? = null
}
