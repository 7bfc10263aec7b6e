package com.eldadex.oppa.money.api

import io.realm.RealmObject

open class Order: RealmObject {

    constructor() {

        search_request = ""
        cpiUrl = ""
        _id = ""
        review_words = ""
        review_wish = ""
        name = ""
        bundle = ""
        icon = ""
        price_one_install_employer = "1"
    }

    var search_request: String = ""

    var cpiUrl: String = ""

    //если в этой записи нужно написать отзыв
    var with_review: Boolean = false

    //если в этой записи нужно написать отзыв
    var review_words: String = ""

    //если в этой записи нужно написать отзыв
    var review_wish: String = ""

    var name: String = ""
    var description_step1: String? = null
    var description_step2: String? = null

    var owner_email: String? = null
    var max_count_installs: String? = null

    var price_one_install: String? = null
    var price_one_install_employer: String = "1"
    var limit_day: String? = null
    var limit_hour: String? = null
    var limit_minute: String? = null
    var count_installed: String? = null
    var count_money_r: String? = null
    var date_run: String? = null
    var state: String? = null
    var minutes_to_review: String? = null
    var category: String? = null
    var type_os: String? = null
    var bundle: String = ""
    var icon: String = ""
    var modified: String? = null
    var __v: String? = null
    var date_third_day: Long = 0

    var _id: String = ""
    var cutomer: String? = null
    var count_open_third_day: String? = null
    var moderated: String? = null

    var good_review_top: Boolean = false
    var isTaskFinished: Boolean = false
    var open_3_day: Boolean = false
    var reviewTime: Long = 0


    /*COMPLETED*/

    //произошел поиск установка приложения
    var searchInstallCompleted: Boolean = false

    //для сдательсва если произошел запуск в 15 сек или на 3й день если open_3_day == false
    var start15secCompleted = false

    //написан отзыв
    var writeReviewCompleted = false

    //лайкнуты необходимые отзыва
    var likeReviewsCompleted = false

    //производится открытие на 3й день
    var startThirdDayCompleted = false


}
