/*
 * Binds each earning record to a row that shows its booking and charger ids, amount, energy, cost,
 * start date and session length. onBindViewHolder reads one Earning by position and fills the
 * holder's views, falling back to the not-available string when a field is missing. Whether the
 * received-in and payment-status views show depends on the amount, the start time and a fixed
 * reference time. formatDuration turns the start-to-end gap in minutes into hour and minute text.
 * Only the last row can show a sync button, which opens the sync activity through
 * openSyncActivity.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltScanToSyncActivity;
import com.selviLix.android.jsonStructures.Earning;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class EarningListAdapter extends RecyclerView.Adapter<EarningListAdapter.ViewHolder> {

    /**
     * The list is held by reference, so the item count and the last-row test for the sync button
     * both read its current size.
     */
    private List<Earning> earnings;
    /**
     * Supplies the strings and colors and starts the sync activity, so it must be able to start
     * activities.
     */
    private Context context;

    public EarningListAdapter(List<Earning> earningList, Context context) {
        earnings = earningList;
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView bookingIdText, chargerIdText, amountText, receivedInText, receivedInLabel, dateText, durationText,energyConsumedText, costText,paymentStatusText;
        LinearLayout paymentStatusLayout;
        Button syncButton;
        /**
         * Captured once from the inflated layout so a reused row whose status is not recognized
         * gets its original colors back after an earlier bind recolored it.
         */
        ColorStateList defaultStatusColors;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            bookingIdText = itemView.findViewById(R.id.bolt_earnings_booking_id_text_view);
            chargerIdText = itemView.findViewById(R.id.bolt_earning_charger_id_text_view);
            receivedInLabel = itemView.findViewById(R.id.bolt_earning_received_in_label_text_view);
            receivedInText = itemView.findViewById(R.id.bolt_earning_received_in_text_view);
            amountText = itemView.findViewById(R.id.bolt_earning_amount_text_view);
            energyConsumedText = itemView.findViewById(R.id.bolt_earning_energy_consumed_text_view);
            costText = itemView.findViewById(R.id.bolt_earning_cost_text_view);
            dateText = itemView.findViewById(R.id.bolt_earning_date_text_view);
            durationText = itemView.findViewById(R.id.bolt_earning_duration_text_view);
            paymentStatusLayout = itemView.findViewById(R.id.bolt_earning_payment_status_linear_layout);
            paymentStatusText = itemView.findViewById(R.id.bolt_earning_payment_status_text_view);
            defaultStatusColors = paymentStatusText.getTextColors();
            syncButton = itemView.findViewById(R.id.bolt_earning_sync_button);
        }
    }

    /**
     * Starts the sync screen with no extras; only the last row's sync button calls it.
     */
    private void openSyncActivity()
    {
        Intent intent = new Intent(context, BoltScanToSyncActivity.class);
        context.startActivity(intent);
    }

    /**
     * Splits whole minutes into hours and leftover minutes and picks singular or plural unit
     * strings for each; for example 125 gives hours 2 with the plural hour string and minutes 5
     * with the plural minute string.
     */
    private String formatDuration(int duration) {
        String hoursString = "";
        String minutesString = "";
        int hours = duration / 60;

        if(hours > 0) {
            String hoursStr = String.valueOf(hours);

            if(hours > 1) {
                hoursString = hoursStr + " " + context.getString(R.string.hourPlural);
            }
            else {
                hoursString = hoursStr + " " + context.getString(R.string.hourSingle);
            }
        }
        int minutes = duration % 60;
        if(minutes > 0) {
            String minutesStr = String.valueOf(minutes);

            if(minutes > 1) {
                minutesString = minutesStr + " " + context.getString(R.string.minutePlural);
            }
            else {
                minutesString = minutesStr + " " + context.getString(R.string.minuteSingle);
            }
        }
        // The two parts are joined with one space even when one is empty, so 60 gives the
        // single-hour text plus a trailing space, and 0 or a negative value gives just a space.
        return hoursString + " " + minutesString;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bolt_earning_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A null entry returns early, so a reused holder keeps whatever the previous row bound.
        Earning earning = earnings.get(position);
        if (earning == null) {
            return;
        }

        if(earning.getId() != null && !earning.getId().isEmpty()) {
            String id = earning.getId();
            // Drops the first 16 characters and shows the rest, so the id must have at least 16
            // characters; a 24-character id shows its last 8.
            id = id.substring(16);
            holder.bookingIdText.setText(id);
        }
        else {
            holder.bookingIdText.setText(context.getString(R.string.not_available));
        }

        if(earning.getAsset() != null && earning.getAsset().getUID() != null) {
            holder.chargerIdText.setText(earning.getAsset().getUID());
        }
        else {
            holder.chargerIdText.setText(context.getString(R.string.not_available));
        }

        // The received-in and payment-status views are shown only when the amount is present, the
        // start time is present and not before the reference time, and the amount parses above
        // zero. Every other path hides all three, so a reused row never keeps them from an earlier
        // bind.
        if(earning.getAmount() != null) {
            holder.amountText.setText(earning.getAmount());

            if(earning.getStartTime() != null && !earning.getStartTime().isEmpty()) {
                DateTime startTime = new DateTime(earning.getStartTime());
                // The reference is built in the default time zone, and compareTo >= 0 accepts a
                // start exactly at the reference.
                DateTime refTime = new DateTime(2021, 1, 1, 0, 0, 0, 0);

                if(startTime.compareTo(refTime) >= 0) {
                    // The amount must be a numeric string for parseFloat; zero or a negative
                    // amount takes the hiding branch.
                    if(Float.parseFloat(earning.getAmount()) > 0) {
                        holder.receivedInLabel.setVisibility(View.VISIBLE);
                        holder.receivedInText.setVisibility(View.VISIBLE);

                        // The received-in text prefers the vendor name, then the UPI value, then
                        // the not-available string.
                        if(earning.getVendor() != null && earning.getVendor().getName() != null) {
                            holder.receivedInText.setText(earning.getVendor().getName());
                        }
                        else if(earning.getUpi() != null) {
                            holder.receivedInText.setText(earning.getUpi());
                        }
                        else {
                            holder.receivedInText.setText(context.getString(R.string.not_available));
                        }

                        // Payment Status
                        if(earning.getClearanceStatus() != null) {
                            holder.paymentStatusLayout.setVisibility(View.VISIBLE);
                            holder.paymentStatusText.setText(earning.getClearanceStatus());

                            // Matching is exact and case-sensitive. PAID and COMPLETED share one
                            // color, and any other status goes back to the captured default
                            // colors.
                            if(earning.getClearanceStatus().equals("PENDING")) {
                                holder.paymentStatusText.setTextColor(ContextCompat.getColor(context, R.color.orange_dark));
                            }
                            else if(earning.getClearanceStatus().equals("PAID")) {
                                holder.paymentStatusText.setTextColor(ContextCompat.getColor(context, R.color.revos_green));
                            }
                            else if(earning.getClearanceStatus().equals("COMPLETED")) {
                                holder.paymentStatusText.setTextColor(ContextCompat.getColor(context, R.color.revos_green));
                            }
                            else {
                                holder.paymentStatusText.setTextColor(holder.defaultStatusColors);
                            }
                        }
                        else {
                            holder.paymentStatusLayout.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.receivedInLabel.setVisibility(View.GONE);
                        holder.receivedInText.setVisibility(View.GONE);
                        holder.paymentStatusLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.receivedInLabel.setVisibility(View.GONE);
                    holder.receivedInText.setVisibility(View.GONE);
                    holder.paymentStatusLayout.setVisibility(View.GONE);
                }
            }
            else {
                holder.receivedInLabel.setVisibility(View.GONE);
                holder.receivedInText.setVisibility(View.GONE);
                holder.paymentStatusLayout.setVisibility(View.GONE);
            }
        }
        else {
            holder.receivedInLabel.setVisibility(View.GONE);
            holder.receivedInText.setVisibility(View.GONE);
            holder.paymentStatusLayout.setVisibility(View.GONE);
        }

        if(earning.getLeaseeConsumption() != null) {
            // Formats with three decimals in the default locale and appends the kWh unit, so "2.5"
            // becomes "2.500 kWh".
            holder.energyConsumedText.setText(new StringBuilder().append(String.format("%.3f", Float.parseFloat(earning.getLeaseeConsumption()))).append(" kWh").toString());
        }
        else {
            holder.energyConsumedText.setText("N/A");
        }

        if(earning.getLeasorCost() != null) {
            // Two decimals after the rupee sign, so "12.5" becomes "₹12.50".
            holder.costText.setText("₹"+String.format("%.2f", Float.parseFloat(earning.getLeasorCost())));
        }
        else {
            holder.costText.setText("N/A");
        }

        // The button appears only on the last position whose asset is not marked sync complete.
        // Binds on any other row hide it again, so a reused row that showed it does not keep it.
        if(position == earnings.size()-1 && earning.getAsset() != null && !earning.getAsset().isSyncComplete()) {
            holder.syncButton.setVisibility(View.VISIBLE);
            holder.syncButton.setOnClickListener(v -> openSyncActivity());
        }
        else {
            holder.syncButton.setVisibility(View.GONE);
        }

        // Date and duration are computed for every earning that has a start time.
        if(earning.getStartTime() == null || earning.getStartTime().isEmpty()) {
            holder.dateText.setText(context.getString(R.string.not_available));
            holder.durationText.setText(context.getString(R.string.not_available));
            // Returns before any date parsing, so a missing start time never reaches the Joda
            // parse below.
            return;
        }
        // The start time is parsed by Joda and then formatted in the default locale and time zone
        // as day, short month name and two-digit year, plus 12-hour time with an AM/PM marker.
        Date date = new DateTime(earning.getStartTime()).toDate();
        String dateStr = new SimpleDateFormat("dd-MMM-yy").format(date);
        String timeStr = new SimpleDateFormat("hh:mmaa").format(date);

        // Joda reads a null end time as the current moment, so a session with no end runs up to
        // now.
        DateTime endTimeDate = new DateTime(earning.getEndTime());
        long duration = endTimeDate.toDate().getTime() - date.getTime();
        // Integer division truncates to whole minutes: 5,430,000 ms gives 90, which formats as one
        // hour and 30 minutes. An end before the start gives a negative value.
        long timeSpent = duration/(60*1000);

        holder.dateText.setText(dateStr + " | " + timeStr);
        holder.durationText.setText(formatDuration((int)timeSpent));
    }

    @Override
    public int getItemCount() {
        return earnings.size();
    }
}
