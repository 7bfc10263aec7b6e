/*
 * Holds fixed app-wide values: a logging switch, a log tag and a bundle name.
 */
package com.eldadex.oppa.money

object Define {
    val LOG_ENABLE = false
    val APP_NEW = 5
    val TAG = "myLogs"
    val BUNDLE = "com.eldadex.oppa.money"
}
