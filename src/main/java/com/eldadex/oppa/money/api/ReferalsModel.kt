/*
 * Both fields are private and read only through their getters; either may be null until the object
 * is filled.
 */
package com.eldadex.oppa.money.api

/**
 * Answer of getMyFriends: the friends who registered with the worker's promo.
 */
class ReferalsModel {
    private var response: String? = null
    private var friends: Array<Friends>? = null

    fun getResponse(): String? = response

    fun getFriends(): Array<Friends>? = friends
}
