/*
 * Fills one row per Order with its number, creation date and time, the first component's quantity,
 * the status and the shipping address. onCreateViewHolder inflates bolt_order_row_item and the
 * ViewHolder caches its five text views. onBindViewHolder then writes the order at that position
 * into them.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Component;
import com.selviLix.android.jsonStructures.Order;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Binds Order rows: order number, creation date and time, the first component's quantity, status
 * and shipping address.
 */
public class PastOrderListAdapter extends RecyclerView.Adapter<PastOrderListAdapter.ViewHolder> {

    private List<Order> orders;
    private Context context;

    public PastOrderListAdapter(List<Order> orderList, Context context) {
        orders = orderList;
        this.context = context;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView orderNumberText, dateText, shippingAddressText, quantityText, statusText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            orderNumberText = itemView.findViewById(R.id.bolt_order_row_item_order_number_text_view);
            dateText = itemView.findViewById(R.id.bolt_order_row_item_date_text_view);
            statusText = itemView.findViewById(R.id.bolt_order_row_item_status_text_view);
            quantityText = itemView.findViewById(R.id.bolt_order_row_item_quantity_text_view);
            shippingAddressText = itemView.findViewById(R.id.bolt_order_shipping_address_text_view);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bolt_order_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Order order = orders.get(position);

        if (order == null) {
            // A null order leaves a reused row showing the previous order's values.
            return;
        }

        if(order.getNumber() != null) {
            holder.orderNumberText.setText(order.getNumber());
        } else {
            // Set to empty so a reused row does not keep an earlier order number.
            holder.orderNumberText.setText("");
        }

        // Joda treats a null argument as the current instant, so a missing creation time shows the
        // time of binding; an unparseable value throws.
        Date date = new DateTime(order.getCreatedAt()).toDate();

        // Uses the same formats as the earnings rows: "dd-MMM-yy" for the date and the 12-hour
        // "hh:mmaa" for the time.
        String dateStr = new SimpleDateFormat("dd-MMM-yy").format(date);
        // Both formatters use the device's default locale and time zone, so the month name and
        // hour differ between devices.
        String timeStr = new SimpleDateFormat("hh:mmaa").format(date);

        holder.dateText.setText(dateStr + " | " + timeStr);
        // Quantity comes only from the first component. Each order is expected to have at least
        // one component and a non-null order location.
        holder.quantityText.setText(String.valueOf(((Component) order.getComponents().get(0)).getQuantity()));
        // The status is shown as received, with no color or text mapping.
        holder.statusText.setText(order.getStatus());
        // Unlike the order number, the address has no null fallback.
        holder.shippingAddressText.setText(order.getOrderLocation().getAddress());
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }
}
