/*
 * Holds one video task as a Realm model with mostly nullable string fields. id has no storage of
 * its own and reads and writes id_youtube.
 */
package com.eldadex.oppa.money.api

import io.realm.RealmModel

class YoutubeOrders() : RealmModel{
    var to_browser : String? = null
    var site_name : String? = null
    var seconds_count : String? = null
    var is_need_like : String? = null
    var name : String = "No name"
    var description : String = ""
    var icon : String = ""

    // Alias of id_youtube
    var id:String
        get() = id_youtube
        set(id_youtube) {
            // Assigning id = "x" stores "x" in id_youtube, so reading either property then returns
            // "x".
            this.id_youtube = id_youtube
        }
    var replay_count : String? = null
    var count_earning_employer_r : String = "1"
    var pagination : String? = null
    var _id : String = ""
    var url : String? = null
    var is_search : String = ""
    var  id_youtube : String = ""
}
