/*
 * Mutable holder of an employer's account, device and payout fields, all nullable strings apart
 * from the bundle list.
 */
package com.eldadex.oppa.money.api

class Employer {
    var commission: String? = null
    var min_transfer: String? = null
    var count_money_r: String? = null
    var installed_app_bundles: Array<String>? = null
    var type_os: String? = null
    var nick_name: String? = null
    var google_user_id: String? = null
    var modified: String? = null
    var photo_url: String? = null
    var _id: String? = null
    var __v: String? = null
    var country: String? = null
    var device_id: String? = null

    /**
     * The text leaves out commission, min_transfer and count_money_r.
     */
    override fun toString(): String {
        return "ClassPojo [nick_name = " + nick_name + ", type_os = " + type_os + ", google_user_id = " + google_user_id + ", _id = " + _id + ", photo_url = " + photo_url + ", __v = " + __v + ", device_id = " + device_id + ", installed_app_bundles = " + installed_app_bundles + ", modified = " + modified + ", country = " + country + "]"
    }
}
