/*
 * Shows a list of coupons as rows with a name, a description and an apply button, and passes the
 * tapped coupon back through the hosting activity. Rows are inflated in onCreateViewHolder and
 * filled by position in onBindViewHolder, which reads the shared coupon list.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltApplyCouponActivity;
import com.selviLix.android.data.Coupon;

import java.util.List;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so the row count and contents follow whatever list the caller
     * holds.
     */
    private List<Coupon> coupons;
    /**
     * Must be a BoltApplyCouponActivity, because the apply button casts it. Any other context
     * throws ClassCastException on the first tap.
     */
    private Context context;

    public CouponListAdapter(List<Coupon> couponList, Context context){
        coupons = couponList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.bolt_coupon_row_item, viewGroup,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int index) {

        final Coupon coupon = coupons.get(index);
        // A null entry clears this row's text and apply listener.
        if(coupon==null) {
            viewHolder.nameView.setText(null);
            viewHolder.descriptionView.setText(null);
            viewHolder.applyButton.setOnClickListener(null);
            return;
        }

        viewHolder.nameView.setText(coupon.getName());
        viewHolder.descriptionView.setText(coupon.getDescription());
        // Setting a new listener replaces the one left by a recycled row, so each tap returns the
        // coupon now bound to it.
        viewHolder.applyButton.setOnClickListener((v)->{
            //send coupon in result
            ((BoltApplyCouponActivity)context).returnCouponInResult(coupon);
        });
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView nameView,descriptionView;
        Button applyButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            this.nameView = itemView.findViewById(R.id.bolt_coupon_name_text_view);
            this.descriptionView = itemView.findViewById(R.id.bolt_coupon_description_text_view);
            this.applyButton = itemView.findViewById(R.id.bolt_coupon_apply_button);
        }
    }
}
