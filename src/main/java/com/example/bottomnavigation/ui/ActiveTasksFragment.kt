/*
 * Shows the orders from dataBaseManager.activeTasks() in tasksRV, in reverse order, each time
 * loadOrders runs, and removes an order through the adapter when its row is swiped. It uses
 * noTasksLL, tasksRV, refreshSRL and the database manager from BaseOrdersFragment, and a null or
 * empty result shows noTasksLL in place of the list.
 */
package com.example.bottomnavigation.ui

import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.ui.adapters.TasksAdapter
import com.eldadex.oppa.money.ui.fragments.BaseOrdersFragment

import unnamed.SwipeToDeleteCallback

class ActiveTasksFragment : BaseOrdersFragment() {

    private var itemTouchHelper: ItemTouchHelper? = null

    override fun loadOrders() {
        val tasks : List<Order>? = dataBaseManager!!.activeTasks()
        if (tasks != null && tasks.isNotEmpty()) {

            // Copies before reversing, so the list returned by activeTasks() is left as it was;
            // for [a, b, c] the adapter gets c, b, a.
            val reversedTasks = ArrayList<Order>(tasks)
            reversedTasks.reverse()
            noTasksLL.visibility = GONE
            tasksRV!!.visibility = VISIBLE
            val activeAdapter = TasksAdapter(context!!, reversedTasks, null, TasksAdapter.ACTIVE, dataBaseManager!!, 1)
            tasksRV!!.adapter = activeAdapter

            val swipeHandler = object : SwipeToDeleteCallback(context!!) {
                // Reads the adapter off tasksRV when the swipe happens, then removes the order at
                // the swiped holder's adapter position.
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

        // Reached from both branches, so the pull-to-refresh indicator stops whether or not tasks
        // were found.
        refreshSRL!!.isRefreshing = false
    }

    companion object {
        val TAG: String = ActiveTasksFragment::class.java.simpleName

        fun newInstance(): ActiveTasksFragment {
            return ActiveTasksFragment()
        }
    }
}
