/*
 * Plain holder of a friend's nickname and photo URL, both nullable.
 */
package com.eldadex.oppa.money.api

class Friends {
    var nick_name: String? = null
    var photo_url: String? = null

    override fun toString(): String {
        return "ClassPojo [nick_name = " + nick_name + ", photo_url = " + photo_url + "]"
    }
}
