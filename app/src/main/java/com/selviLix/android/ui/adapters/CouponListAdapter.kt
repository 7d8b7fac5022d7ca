/*
 * Shows a fixed list of coupons in a RecyclerView, each row holding a name, a description and an
 * apply button. The coupon whose button was tapped is reported through the onItemClick callback.
 * Views are looked up once per holder. The click handler reads the holder's current adapter
 * position when the tap happens, not the position used at bind time.
 */
package com.selviLix.android.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selviLix.android.R
import com.selviLix.android.data.Coupon
import com.google.android.material.button.MaterialButton

class CouponListAdapter(private val couponList: List<Coupon>) :
    RecyclerView.Adapter<CouponListAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var title: TextView
        lateinit var description: TextView
        lateinit var applyButton: MaterialButton

        init {
            // The !! makes a row layout that lacks these ids fail as soon as the holder is
            // created.
            title = itemView.findViewById<TextView>(R.id.title)!!
            description = itemView.findViewById<TextView>(R.id.description)!!
            applyButton = itemView.findViewById<MaterialButton>(R.id.apply)!!

            // The listener is attached once per holder rather than on each bind, so it must look
            // up the position at click time.
            applyButton.setOnClickListener (this::onApplyClicked)


        }

        private fun onApplyClicked(view: View){
            // If no callback is set, taps do nothing.
            onItemClick?.invoke(couponList[bindingAdapterPosition])

        }


    }

    /**
     * Set by the code that owns the adapter; it is null by default.
     */
    var onItemClick :((Coupon) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.coupon_list, parent, false)
        return ViewHolder(view)

    }

    /**
     * Only text is bound here; the button's listener already lives in the holder.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val coupon = couponList[position]

        holder.title.text = coupon.name
        holder.description.text = coupon.description




    }

    override fun getItemCount(): Int {
        return couponList.size
    }
}
