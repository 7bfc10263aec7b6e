package com.eldadex.oppa.money.api

class PricesModel {

    var REVIEW_PRICE_EMPLOYER: String? = null
        private set
    var REVIEW_PRICE_CUSTOMER: String? = null
        private set
    var MINIMAL_PRICE_EMPLOYER: String? = null
        private set
    var MINIMAL_PRICE_CUSTOMER: String? = null
        private set
    var PROCENT_FOR_REFERAL: String? = null
        private set
    var GOOD_REVIEW_TOP_EMPLOYER: String? = null
        private set
    var GOOD_REVIEW_TOP_CUSTOMER: String? = null
        private set
    var THIRD_DAY_PRICE_EMPLOYER: String? = null
        private set
    var THIRD_DAY_PRICE_CUSTOMER: String? = null
        private set

    var REVIEW_PRICE_EMPLOYER_IOS: String? = null
        private set
    var REVIEW_PRICE_CUSTOMER_IOS: String? = null
        private set
    var MINIMAL_PRICE_EMPLOYER_IOS: String? = null
        private set
    var MINIMAL_PRICE_CUSTOMER_IOS: String? = null
        private set

    var GOOD_REVIEW_TOP_EMPLOYER_IOS: String? = null
        private set
    var GOOD_REVIEW_TOP_CUSTOMER_IOS: String? = null
        private set
    var THIRD_DAY_PRICE_EMPLOYER_IOS: String? = null
        private set
    var THIRD_DAY_PRICE_CUSTOMER_IOS: String? = null
        private set
}
