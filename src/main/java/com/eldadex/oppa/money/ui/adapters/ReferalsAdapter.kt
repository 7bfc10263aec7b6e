/*
 * Lists referred friends, each with a nickname and a round photo that Picasso loads from a URL.
 * The array is used in the given order, and each bind reads its row by position. A missing
 * nickname gets a fixed placeholder label.
 */
package com.eldadex.oppa.money.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.eldadex.oppa.money.R
import com.eldadex.oppa.money.api.Friends
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

/**
 * friends is a mutable internal property, so code elsewhere in the module can swap the array.
 * getItemCount follows the new size, but the RecyclerView only redraws after a notify call from
 * that code.
 */
class ReferalsAdapter(private val ctx: Context, internal var friends: Array<Friends>) : RecyclerView.Adapter<ReferalsAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTV: TextView = view.findViewById(R.id.titleTV)
        val iconIV: RoundedImageView = view.findViewById(R.id.iconIV)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.referal_item, parent, false)

        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // A null nick_name shows the fixed label. Because the title is set on every bind, a
        // recycled row never keeps a previous friend's name.
        if(friends[position].nick_name != null) {
            holder.titleTV.text = friends[position].nick_name
        } else {
            holder.titleTV.text = "IOs пользователь"
        }

        // Only non-null, non-empty URLs are loaded, since Picasso rejects an empty path. Otherwise
        // a recycled row's pending load is cancelled and its photo cleared.
        if(friends[position].photo_url != null && friends[position].photo_url!!.isNotEmpty() && friends[position].photo_url != "") {
            // fit() scales the image to the ImageView's measured size, so Picasso waits until the
            // view has been laid out before it decodes.
            Picasso.get().load(friends[position].photo_url)
                    .fit()
                    .into(holder.iconIV)
        } else {
            Picasso.get().cancelRequest(holder.iconIV)
            holder.iconIV.setImageDrawable(null)
        }
    }

    override fun getItemCount(): Int {
        return friends.size
    }
}
