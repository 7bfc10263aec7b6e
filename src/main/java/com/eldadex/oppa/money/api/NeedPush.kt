/*
 * Constructor-only holder of a push check result, with an optional order.
 */
package com.eldadex.oppa.money.api

class NeedPush(var status: String, var isNeed_push: Boolean, var response: String, var order: Order? = null)
