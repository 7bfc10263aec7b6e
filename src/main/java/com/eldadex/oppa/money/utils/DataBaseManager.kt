/*
 * Keeps a local record of Order tasks in Realm and answers queries about it. Every list query
 * copies its results out of Realm, while each write runs in an asynchronous transaction that looks
 * the order up again by _id. Most step setters end by calling checkAllTasksCompleted, so the order
 * that marks a step done also decides when isTaskFinished flips. The Realm opened at construction
 * is shared by every method and must be released with closeRealm once the manager is no longer
 * used.
 */
package com.eldadex.oppa.money.utils

import android.content.Context

import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.api.YoutubeOrders
import com.eldadex.oppa.money.loging.L

import io.realm.Realm
import io.realm.RealmResults

class DataBaseManager(private val context: Context) {

    /**
     * Opened once per manager on the constructing thread; Realm instances are thread-confined, so
     * the reading methods must be called on that same thread.
     */
    private val realm: Realm? = Realm.getDefaultInstance()
    private lateinit var realmResults: RealmResults<Order>
    private lateinit var timeLapses: Order
    private var days: Long? = null

    /**
     * Pending third-day steps: orders that have a third-day step (open_3_day) not yet done.
     */
    fun activeThirdDayTasks(): MutableList<Order> {
        val realmResults = realm!!.where(Order::class.java)
            .equalTo("open_3_day", true).equalTo("startThirdDayCompleted", false).findAll()
        // copyFromRealm returns detached objects, so the list stays readable after closeRealm, but
        // edits to it are not saved.
        return realm.copyFromRealm(realmResults)
    }

    fun activeReviewTasks(): MutableList<Order> {
        // Only writeReviewCompleted is tested, so orders whose with_review is false are returned
        // too until they get that flag.
        val realmResults = realm!!.where(Order::class.java)
            .equalTo("writeReviewCompleted", false).findAll()
        return realm.copyFromRealm(realmResults)
    }

    fun activeTasks(): MutableList<Order> {
        val realmResults = realm!!.where(Order::class.java).equalTo("isTaskFinished", false).findAll()
        return realm.copyFromRealm(realmResults)
    }

    fun finishedTasks(): MutableList<Order> {
        val realmResults = realm!!.where(Order::class.java).equalTo("isTaskFinished", true).findAll()
        return realm.copyFromRealm(realmResults)
    }

    fun getOrderById(id: String): Order? {
        // Unlike the list queries, this returns the live managed object, valid only while this
        // Realm is open and on its thread.
        return realm!!.where(Order::class.java).equalTo("_id", id).findFirst()
    }

    fun deleteOrder(id: String) {
        // Runs on a background Realm, so the record may still be present right after this returns;
        // an unknown id deletes nothing.
        realm!!.executeTransactionAsync {
            val results = it.where(Order::class.java).equalTo("_id", id)
                .findFirst()
            results?.deleteFromRealm()
        }
    }

    fun getReviewTime(id: String): Long {
        val order = realm!!.where(Order::class.java).equalTo("_id", id).findFirst()
        // 0 stands for both an unknown id and an order whose reviewTime was never set.
        return order?.reviewTime ?: 0L
    }

    fun completed15Secs(id: String, realDate: Long) {
        // Sets two fields in one transaction but does not call checkAllTasksCompleted, so it never
        // marks the order finished by itself.
        realm!!.executeTransactionAsync { realm: Realm ->
            val order = realm.where(Order::class.java)
                .equalTo("_id", id).findFirst()
            if (order != null) {
                order.start15secCompleted = true
                order.date_third_day = realDate
            }
        }
    }

    fun addToActiveTask(order: Order) {
        realm!!.executeTransactionAsync { realm: Realm ->
            val find = realm.where(Order::class.java).equalTo("_id", order._id).findFirst()
            L.d("copy to realm = $find")
            // An order already stored under this _id is left as it is; the new data is dropped
            // rather than merged.
            if (find == null) {
                realm.copyToRealm(order)
            }
        }
    }

    fun addToFinishedTaskYoutube(order: YoutubeOrders) {
        realm!!.executeTransactionAsync { realm ->
            val find = realm.where(Order::class.java).equalTo("_id", order._id).findFirst()
            if (find == null) {
                // The Order is built field by field from the YoutubeOrders and stored as already
                // finished, so it only shows up in finishedTasks.
                val newObject = realm.createObject<Order>(Order::class.java)
                newObject._id = order._id
                newObject.name = order.name
                newObject.icon = order.icon
                newObject.description_step1 = order.description
                newObject.review_words = "itsYoutubeOrder2453421"
                newObject.price_one_install_employer = order.count_earning_employer_r
                // The same description fills both description_step1 and search_request.
                newObject.search_request = order.description
                newObject.isTaskFinished = true
            }
        }
    }

    fun setLikeReviewCompleted(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.likeReviewsCompleted = true
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    fun setWriteReviewCompleted(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.writeReviewCompleted = true
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    /**
     * reviewTime is not one of the flags checkAllTasksCompleted reads, but the check still runs so
     * other flags set earlier can finish the order.
     */
    fun setReviewTime(order: Order, time: Long) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.reviewTime = time
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    fun setStart15SecCompleted(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.start15secCompleted = true
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    fun setDate3dayCompleted(order: Order, date: Long) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.date_third_day = date
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    fun setSearchInstallCompleted(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            // No completion check here: since searchInstallCompleted is required, the order
            // finishes only on a later setter call that runs the check.
            findFirst.searchInstallCompleted = true
        }
    }

    fun isAppInstalled(bundle: String): Boolean {
        // Counts every stored order with this bundle, finished ones included.
        val realmResults = realm!!.where(Order::class.java).equalTo("bundle", bundle).findAll()
        return realmResults.size > 0
    }

    fun setStartThirdCompleted(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.startThirdDayCompleted = true
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    fun setTaskFinished(order: Order) {
        realm!!.executeTransactionAsync { realm ->
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.isTaskFinished = true
            checkAllTasksCompleted(findFirst, order, realm)
        }
    }

    // Marks the stored order finished once every step of it is done
    fun checkAllTasksCompleted(ordersCompleted: Order?, order: Order, realm: Realm) {
        // Must run inside a write transaction. Only the step flags decide, and a step the order
        // does not have counts as done; reviewTime and date_third_day do not.
        if ((ordersCompleted!!.likeReviewsCompleted || !ordersCompleted.good_review_top)
            && (ordersCompleted.startThirdDayCompleted || !ordersCompleted.open_3_day)
            && ordersCompleted.searchInstallCompleted
            && ordersCompleted.start15secCompleted
            && (ordersCompleted.writeReviewCompleted || !ordersCompleted.with_review)
        ) {
            // Looked up in the realm passed in, which is the transaction's own Realm, not the
            // manager's field.
            val findFirst = realm.where(Order::class.java)
                .equalTo("_id", order._id).findFirst()!!
            findFirst.isTaskFinished = true
        }
    }

    fun closeRealm() {
        // After this, every method that uses realm with !! works on a closed instance, so the
        // manager should not be reused.
        realm?.close()
    }

}
