package com.eldadex.oppa.money.api

class OrdersToPerform {
    var response: String = ""
    var status: String = ""
    var lottery_id: String = ""
    var desc: String = ""
    var review_delay: String = ""
    var count_money_r: String = "0"
    var type: String = "1"

    var date: Long = 0

    var is_checked: Boolean = false

    var showRewarded: Boolean = false

    var orders: Array<Order>? = null

    override fun toString(): String {
        return "ClassPojo [response = $response, status = $status, orders = $orders]"
    }
}
