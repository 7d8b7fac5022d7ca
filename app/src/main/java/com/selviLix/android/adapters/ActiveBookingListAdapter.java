/*
 * Binds a list of Booking objects to rows of the bolt_booking_row_item layout, showing each
 * booking's shortened id, asset UID and contact name, invoice amount, start date and time, and
 * duration. The energy fields are hidden, and every row gets a visible button that opens
 * BoltChargerControlActivity for that booking. onCreateViewHolder builds a ViewHolder that looks
 * up the row's views once. onBindViewHolder then fills them for each position, and a recycled
 * holder can be bound to any position, so each bind sets every view it shows. The adapter keeps
 * the caller's list itself, not a copy, and reads it on every bind.
 */
package com.selviLix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltChargerControlActivity;
import com.selviLix.android.jsonStructures.Booking;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ActiveBookingListAdapter extends RecyclerView.Adapter<ActiveBookingListAdapter.ViewHolder> {

    /**
     * Used for string resources, for starting the next activity and for finishing the current one,
     * so it must be an Activity.
     */
    private Context context;
    private List<Booking> bookings;

    public ActiveBookingListAdapter(List<Booking> mBookingList, Context context) {
        this.bookings = mBookingList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bolt_booking_row_item, viewGroup, false);
        return new ViewHolder(view);


    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {
        // A null entry returns early, so a recycled holder keeps whatever it showed for its
        // previous position.
        final Booking bookingData = bookings.get(i);

        if (bookingData == null) {
            return;
        }

        String id = bookingData.getId();
        // Drops the first 16 characters and shows the rest; an id shorter than 16 characters makes
        // substring throw StringIndexOutOfBoundsException.
        id = id.substring(16);
        viewHolder.idText.setText(id);

        viewHolder.chargerIdText.setText(bookingData.getAsset().getUID());

        viewHolder.recipientNameText.setText(bookingData.getAsset().getContactName());

        // Both energy views are hidden on every bind because active bookings show no consumption
        // here.
        viewHolder.energyText.setVisibility(View.GONE);
        viewHolder.energyLabelText.setVisibility(View.GONE);


        viewHolder.syncButton.setText(context.getResources().getString(R.string.manage_booking));
        viewHolder.syncButton.setVisibility(View.VISIBLE);
        // The lambda captures this row's bookingData, so each button opens its own booking even
        // after the holder is recycled.
        viewHolder.syncButton.setOnClickListener(v -> openChargerControl(bookingData));

        // Shows at most one decimal with the default half-even rounding, e.g. 150.46 becomes
        // "150.5" and 150.0 becomes "150".
        NumberFormat formatter = new DecimalFormat("##.#");

        viewHolder.amountText.setText(formatter.format(bookingData.getInvoice().getAmount()));

        // Joda parses the start value into an instant, which is then formatted in the device's
        // default time zone.
        Date stime = new DateTime(bookingData.getStartTime()).toDate();
        SimpleDateFormat sdtf = new SimpleDateFormat("dd-MMM-yy");
        String dateString = sdtf.format(stime);

        String tl = "";
        // Uses a 12-hour clock with an AM/PM marker and no space, so the date line reads
        // "dd-MMM-yy | hh:mmaa".
        SimpleDateFormat stf = new SimpleDateFormat("hh:mmaa");
        tl = stf.format(stime);
        Date etime = new DateTime(bookingData.getEndTime()).toDate();

        // The milliseconds between end and start are truncated to whole minutes, e.g. 5,459,000 ms
        // gives 90.
        long diff = etime.getTime() - stime.getTime();

        long minutes = diff / (60 * 1000);
        viewHolder.dateText.setText(dateString + " | " + tl);
        viewHolder.durationText.setText(formatDuration((int) minutes));


    }


    @Override
    public int getItemCount() {
        return bookings.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView idText, chargerIdText, recipientNameText, energyText, energyLabelText, dateText, durationText, amountText;

        Button syncButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);


            idText = itemView.findViewById(R.id.bolt_booking_id_text_view);
            chargerIdText = itemView.findViewById(R.id.bolt_booking_charger_id_text_view);
            recipientNameText = itemView.findViewById(R.id.bolt_booking_recipient_name_text_view);
            energyText = itemView.findViewById(R.id.bolt_booking_energy_text_view);

            energyLabelText = itemView.findViewById(R.id.bolt_booking_energy_label_text_view);

            durationText = itemView.findViewById(R.id.bolt_booking_duration_text_view);
            dateText = itemView.findViewById(R.id.bolt_booking_date_text_view);
            amountText = itemView.findViewById(R.id.bolt_booking_amount_text_view);
            syncButton = itemView.findViewById(R.id.bolt_booking_sync_button);

        }
    }

    /**
     * Sends the booking to the next screen as Gson JSON under "bookingObjectArgKey", then finishes
     * the current activity; the cast needs context to be an Activity, or a ClassCastException is
     * thrown after the new activity has been started.
     */
    private void openChargerControl(Booking booking) {
        Intent intent = new Intent(context, BoltChargerControlActivity.class);
        intent.putExtra("bookingObjectArgKey", new Gson().toJson(booking));
        context.startActivity(intent);

        ((Activity)context).finish();
    }

    /**
     * Builds "hours unit minutes unit" from whole minutes, with singular units for 1. For example,
     * 125 gives "2 " plus hourPlural, a space, then "5 " plus minutePlural, and 60 gives "1 " plus
     * hourSingle followed by a trailing space. Zero or a negative value yields a single space,
     * because neither part is greater than 0.
     */
    private String formatDuration(int minutes) {
        String formattedDuration;

        String hourFormat = "";
        int hours = minutes / 60;
        if (hours > 0) {
            hourFormat = String.valueOf(hours);
            if (hours > 1) hourFormat += " " + context.getString(R.string.hourPlural);
            else hourFormat += " " + context.getString(R.string.hourSingle);
        }

        String minutesFormat = "";
        minutes = minutes % 60;
        if (minutes > 0) {
            minutesFormat = String.valueOf(minutes);
            if (minutes > 1) minutesFormat += " " + context.getString(R.string.minutePlural);
            else minutesFormat += " " + context.getString(R.string.minuteSingle);
        }

        formattedDuration = hourFormat + " " + minutesFormat;
        return formattedDuration;
    }
}
