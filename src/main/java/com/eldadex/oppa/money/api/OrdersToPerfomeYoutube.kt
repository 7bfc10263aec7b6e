/*
 * response starts as an empty string and youtubeOrders as null until assigned.
 */
package com.eldadex.oppa.money.api

/**
 * Answer of getOrdersToPerfomYoutube and startPerfomYoutube.
 */
class OrdersToPerfomeYoutube {
    var response: String = ""
    var youtubeOrders: Array<YoutubeOrders>? = null
}
