/*
 * Plain mutable holder whose three fields stay null until something assigns them.
 */
package com.eldadex.oppa.money.api

/**
 * Answer of getMyInfoEmployer: the worker, the payout commission and the minimum transfer.
 */
class MyInfoModel {
    var employer: Employer? = null
    var commission: String? = null
    var min_transfer: String? = null
}
