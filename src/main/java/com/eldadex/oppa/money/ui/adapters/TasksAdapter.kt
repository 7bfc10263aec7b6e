/*
 * Renders task rows in one of three modes chosen at construction: app-install orders from tasks,
 * YouTube orders from youtubeTasks, or a single rewarded-ad row when taskType isn't 1. Clicking an
 * order stores it in TaskHeap before starting TaskActivity or YoutubeTaskActivity, so the opened
 * screen reads the order from TaskHeap. For active orders, the description runs a countdown built
 * from review times in AppPreferences. The running TimerToReview is kept in the TextView's tag so
 * that a later bind can stop it. removeOrderAt keeps the database, the list and the RecyclerView
 * in step.
 */
package com.eldadex.oppa.money.ui.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Order
import com.eldadex.oppa.money.api.YoutubeOrders
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.preferences.AppPreferences
import com.eldadex.oppa.money.ui.activity.TaskActivity
import com.eldadex.oppa.money.ui.activity.YoutubeTaskActivity
import com.eldadex.oppa.money.utils.DataBaseManager
import com.eldadex.oppa.money.utils.TaskHeap
import com.eldadex.oppa.money.utils.TimerToReview
import com.eldadex.oppa.money.utils.VungleHelper
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.vungle.warren.PlayAdCallback

/**
 * When tasks is non-null it takes precedence, and youtubeTasks is ignored. type is compared only
 * with ACTIVE. taskType 1 selects order rows, and any other value selects the ad row.
 */
class TasksAdapter(private val ctx: Context, private val tasks: ArrayList<Order>?,
                   private val youtubeTasks: ArrayList<YoutubeOrders>?, val type: Int,
                   val dbManager: DataBaseManager,
                   val taskType: Int) : RecyclerView.Adapter<TasksAdapter.MyViewHolder>() {

    /**
     * The constants hold 1, 2 and 3 and can only be reassigned inside this class. Callers pass one
     * of them as type.
     */
    companion object {
        var TASK = 1
            private set
        var ACTIVE = 2
            private set
        var COMPLETED = 3
            private set
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTV: TextView = view.findViewById(R.id.titleTV)
        val descriptionTV: TextView = view.findViewById(R.id.descriptionTV)
        val priceTV: TextView = view.findViewById(R.id.priceTV)
        val iconIV: RoundedImageView = view.findViewById(R.id.iconIV)
        val itemTaskLL: LinearLayout = view.findViewById(R.id.itemTaskLL)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_task_item, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * The database delete, the list removal and notifyItemRemoved run in that order, so the list
     * already matches the removal animation. A null tasks list or an out-of-range position, such
     * as position 3 in a list of size 3, is ignored without error.
     */
    fun removeOrderAt(position: Int) {
        if(tasks != null && tasks.size > position) {
            dbManager.deleteOrder(tasks[position]._id)
            tasks.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if(taskType == 1) {
            if(tasks != null) {
                holder.titleTV.text = tasks[position].name
                holder.descriptionTV.text = tasks[position].category
                holder.priceTV.text = tasks[position].price_one_install_employer + " \u20BD"
                Picasso.get().load("https://${tasks[position].icon}")
                        .fit()
                        .into(holder.iconIV)

                // A new listener is set on every bind and replaces the one left by the row's
                // previous item.
                holder.itemTaskLL.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        val intent = Intent(ctx, TaskActivity::class.java)
                        // The click reads tasks at the row's current position, which a removal
                        // above it shifts without binding the row again.
                        TaskHeap.setCurrentTask(tasks[holder.adapterPosition])
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an
                        // Activity context.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        ctx.startActivity(intent)
                    }
                })
            } else if(youtubeTasks != null) {
                holder.titleTV.text = youtubeTasks[position].name
                holder.descriptionTV.text = youtubeTasks[position].description
                holder.priceTV.text = youtubeTasks[position].count_earning_employer_r + " \u20BD"
                Picasso.get().load(youtubeTasks[position].icon)
                        .fit()
                        .into(holder.iconIV)

                holder.itemTaskLL.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        val intent = Intent(ctx, YoutubeTaskActivity::class.java)
                        TaskHeap.setYoutubeTask(youtubeTasks[holder.adapterPosition])
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        ctx.startActivity(intent)
                    }
                })
            }

            // Active lists read tasks with `!!`, so they must be built with a non-null tasks list.
            if(type == ACTIVE) {
                val ordersCompleted = tasks!![position]
                //проверяем в какое время был просмотрен последний раз каждый заказ
                showReviewTimer(ordersCompleted, holder.descriptionTV)
            }
        } else {
            L.d("taskType = " + taskType)
            // The ad row uses fixed title, image, description and price instead of any list data.
            holder.titleTV.text = "Rewarded Ad"
            Picasso.get().load("https://images.example/rewarded_ad.jpg")
                    .fit()
                    .into(holder.iconIV)
            holder.descriptionTV.text = "watch a short video ad"
            holder.priceTV.text = "0.2\u20BD"

            holder.itemTaskLL.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // The ad is requested with the user's id from AppPreferences.
                    VungleHelper.playVungleAd(AppPreferences.getMyId(ctx), object : PlayAdCallback{
                        override fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean) {
                        }

                        override fun onAdStart(id: String) {
                        }

                        override fun onError(id: String, error: Throwable) {
                        }
                    })
                }
            })
        }
    }

    /**
     * With tasks null, a row for each YouTube task when taskType is 1, or the single rewarded-ad
     * row.
     */
    override fun getItemCount(): Int {
        if(tasks != null) {
            return tasks.size
        } else if(taskType == 1 && youtubeTasks != null) {
            return youtubeTasks.size
        } else {
            return 1
        }
    }

    /**
     * The review-times preference is a comma-separated list of "id&millis" entries. For the entry
     * "42&90000" at a current time of 60000, 30 seconds remain, so the text turns red and a
     * 30-second TimerToReview starts. Once the current time reaches 90000, the row just shows
     * "Активно". When the preference is null or has no entry for the order, the description keeps
     * its category text.
     */
    private fun showReviewTimer(order: Order, description: TextView) {
        L.d("timer: ordersCompleted.isStart15secCompleted()")
        // A recycled row stops the countdown of the order it showed before and drops its red.
        (description.tag as TimerToReview?)?.stop()
        // The color is reset before matching, so an order without a pending review always shows
        // gray.
        description.setTextColor(ContextCompat.getColor(ctx, R.color.text_gray))
        val reviewTimesArray = AppPreferences.getReviewTimes(ctx)
        // dropLastWhile discards the empty piece that a trailing comma leaves after the split.
        reviewTimesArray?.split(",")?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray()?.forEach {
                    // Each entry needs an "&", because cur[1] is read without checking that the
                    // split produced two parts.
                    val cur = it.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Every entry with a matching id is applied. With duplicate ids, only the
                    // timer started last stays in the tag.
                    if(cur[0] == order._id) {
                        val currentTime = System.currentTimeMillis()
                        val reviewTime = cur[1].toLong()
                        L.d("timer: review time = $reviewTime currentTime = $currentTime")
                        if(currentTime >= reviewTime) {
                            L.d("timer: time finished")
                            description.setText("Активно")
                        } else {
                            description.setTextColor(ContextCompat.getColor(ctx, R.color.red))
                            val timer = TimerToReview(description, object : TimerToReview.OnStopListener {
                                override fun onStop() {
                                    description.setTextColor(ContextCompat.getColor(ctx, R.color.text_gray))
                                    description.setText("Активно")
                                    description.visibility = View.VISIBLE
                                }
                            }, (reviewTime - currentTime) / 1000)
                            // The timer is stored in the tag so that the stop call at the top of
                            // this method can find it on the next bind.
                            description.tag = timer
                            timer.startTimer()
                        }
                    }
                }
    }
}
