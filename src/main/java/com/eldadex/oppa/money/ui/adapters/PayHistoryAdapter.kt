/*
 * Shows a payment history list in a RecyclerView, with the newest payment first. The constructor
 * reverses the given array once, and each bind then reads one payment's amount, time and status
 * from that reversed copy. These values fill a row inflated from pay_history_item. The last row
 * hides its separator, so the list ends without a trailing line.
 */
package com.eldadex.oppa.money.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Pay
import com.eldadex.oppa.money.loging.L
import com.eldadex.oppa.money.utils.getFormattedDateAndTime

/**
 * The reversal happens only here, so a caller's array [a, b, c] shows as rows c, b, a, and
 * position 0 is always the caller's last element.
 */
class PayHistoryAdapter(private val ctx: Context, pays: Array<Pay>) : RecyclerView.Adapter<PayHistoryAdapter.MyViewHolder>() {

    // Newest payments first
    private var pays: Array<Pay> = pays.reversedArray()

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTV: TextView = view.findViewById(R.id.nameTV)
        private val payLL: LinearLayout = view.findViewById(R.id.payLL)
        val separatorLL: LinearLayout = view.findViewById(R.id.separatorLL)
        val timeTV: TextView = view.findViewById(R.id.timeTV)
        val statusTV: TextView = view.findViewById(R.id.statusTV)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.pay_history_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Every branch sets the text, so a recycled row never keeps an earlier payment's status
        // when this one has none.
        if(pays[position].status != null) {
            holder.statusTV.text = pays[position].status
        } else {
            holder.statusTV.text = ""
        }
        // Amount and time must be non-null for every Pay, because `!!` throws a
        // NullPointerException and the bind fails.
        holder.nameTV.text = pays[position].amount!! + " руб."
        // The time value is converted to a Long before getFormattedDateAndTime formats it into the
        // row's date-and-time text.
        holder.timeTV.text = getFormattedDateAndTime(pays[position].time!!.toLong())
        L.d("PayHistoryAdapter position = " + position + " getItemCount() - 1 = " + (itemCount - 1))
        L.d("PayHistoryAdapter pays[] = " + pays.size)
//        Если позиция последнего элемента - убираем нижнюю линию
        if(position == itemCount - 1) {
            // With 3 payments, itemCount - 1 is 2, so only the row at position 2 hides its
            // separator. The else branch restores it because holders are reused.
            holder.separatorLL.visibility = View.GONE
        } else {
            holder.separatorLL.visibility = View.VISIBLE
        }
    }

    override fun getItemCount() = pays.size

}
