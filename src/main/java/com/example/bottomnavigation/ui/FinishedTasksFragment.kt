/*
 * Lists finished orders in tasksRV in reverse of the order finishedTasks() returns, with
 * swipe-to-delete, and handles clicks on the payout, referrals and help-group rows. Each
 * loadOrders call sets the empty-state text, shows the help section and registers this fragment as
 * the three rows' click listener. It then shows either the list or the empty view and stops the
 * refresh indicator. Last, it applies the isCheckedToGoogle preference to the help-group and rules
 * rows; the views and dataBaseManager come from BaseOrdersFragment.
 */
package com.example.bottomnavigation.ui

import android.content.Intent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.activity.PaymentsActivity
import com.eldadex.oppa.money.ui.activity.PayoutHistoryActivity
import com.eldadex.oppa.money.ui.activity.ReferalsActivity
import com.eldadex.oppa.money.ui.adapters.TasksAdapter
import com.eldadex.oppa.money.ui.fragments.BaseOrdersFragment
import com.eldadex.oppa.money.utils.openLink

import unnamed.SwipeToDeleteCallback

class FinishedTasksFragment : BaseOrdersFragment(), View.OnClickListener {

    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Matches the clicked view's id against the three rows registered in loadOrders, and any other
     * id does nothing. Clicks reach here only after loadOrders has set this fragment as their
     * listener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            payoutLL!!.id -> {
                val payoutIntent = Intent(context, PayoutHistoryActivity::class.java)
                // Casts the hosting activity to MainActivity to read countMoney, which is sent
                // under the PaymentsActivity.MONEY_COUNT key.
                payoutIntent.putExtra(PaymentsActivity.MONEY_COUNT,
                    (activity as MainActivity).countMoney)
                startActivity(payoutIntent)
            }
            referalsLL!!.id -> {
                val referal = Intent(context, ReferalsActivity::class.java)
                startActivity(referal)
            }
            helpGroupLL!!.id -> openLink(activity!!, "https://community.example/help-group")
        }
    }

    override fun loadOrders() {
        // Set on every load, before the branch below decides whether noTasksLL is visible.
        noTasksTV!!.text = "У вас нет выполненных заданий."
        helpLL!!.visibility = VISIBLE

        // Registered again on each load; a view keeps a single click listener, so repeated loads
        // replace it rather than stack handlers.
        payoutLL!!.setOnClickListener(this)
        referalsLL!!.setOnClickListener(this)
        helpGroupLL!!.setOnClickListener(this)

        val finishedTasks: List<Order>? = dataBaseManager!!.finishedTasks()
        if (finishedTasks != null && finishedTasks.isNotEmpty()) {

            // A reversed copy, as in the active list: [a, b, c] from finishedTasks() is shown as
            // c, b, a.
            val reversedTasks = ArrayList<Order>(finishedTasks)
            reversedTasks.reverse()
            noTasksLL.visibility = View.GONE
            tasksRV!!.visibility = VISIBLE
            val finishedAdapter : TasksAdapter = TasksAdapter(context!!, reversedTasks, null,
                TasksAdapter.COMPLETED, dataBaseManager!!, 1)
            tasksRV!!.adapter = finishedAdapter

            val swipeHandler = object : SwipeToDeleteCallback(context!!) {
                // Looks up the current adapter on tasksRV when the swipe happens and removes the
                // order at that holder's adapter position.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    (tasksRV!!.adapter as TasksAdapter).removeOrderAt(viewHolder.adapterPosition)
                }
            }
            // One swipe handler at a time: the one from the load before is taken off the list.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = ItemTouchHelper(swipeHandler)
            itemTouchHelper!!.attachToRecyclerView(tasksRV)

        } else {
            noTasksLL.visibility = VISIBLE
            tasksRV!!.visibility = GONE
        }

        // Stops the refresh indicator on both branches.
        refreshSRL!!.isRefreshing = false

        // This runs after the list branch, so the help group and rules rows follow the preference
        // whatever the task count.
        if (!AppPreferences.isCheckedToGoogle(context!!)) {
            helpGroupLL!!.visibility = GONE
            rulesLL!!.visibility = GONE
        } else {
            helpGroupLL!!.visibility = VISIBLE
            rulesLL!!.visibility = VISIBLE
        }
    }

    companion object {
        val TAG: String = FinishedTasksFragment::class.java.simpleName

        fun newInstance(): FinishedTasksFragment {
            return FinishedTasksFragment()
        }
    }
}
