/*
 * Binds bookings to rows of the bolt_booking_row_item layout, showing each booking's shortened id,
 * asset UID and contact name, energy consumed, invoice amount, start date and time, and duration.
 * A sync button appears only on the last row, and only when that booking's asset reports that its
 * sync is not complete; it opens BoltScanToSyncActivity. onCreateViewHolder builds a ViewHolder
 * that caches the row's views, and onBindViewHolder fills them for each position from the caller's
 * list.
 */
package com.selviLix.android.adapters;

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
import com.selviLix.android.activities.BoltScanToSyncActivity;
import com.selviLix.android.jsonStructures.Booking;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class BookingListAdapter extends RecyclerView.Adapter<BookingListAdapter.ViewHolder> {

    private Context context;
    private List<Booking> bookings;

    public BookingListAdapter(List<Booking> mBookingList, Context context) {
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
        // A null entry returns early, leaving a recycled holder with its previous content.
        final Booking bookingData = bookings.get(i);

        if (bookingData == null) {
            return;
        }

        String id = bookingData.getId();
        // Shows the id after its first 16 characters; a shorter id makes substring throw.
        id = id.substring(16);
        viewHolder.idText.setText(id);

        viewHolder.chargerIdText.setText(bookingData.getAsset().getUID());

        viewHolder.recipientNameText.setText(bookingData.getAsset().getContactName());


        // The consumption string is parsed as a float and shown with three decimals, e.g. "12.5"
        // becomes "12.500 kWh". A non-numeric string makes parseFloat throw NumberFormatException,
        // and null shows "N/A".
        if (bookingData.getLeaseeConsumption() != null)
            viewHolder.energyText.setText(String.format("%.3f",Float.parseFloat(bookingData.getLeaseeConsumption()))+ " kWh");
        else viewHolder.energyText.setText("N/A");

        // The else branch hides the button, so a holder recycled from the last row does not keep
        // showing it on another row.
        if (i == bookings.size() - 1 && !bookingData.getAsset().isSyncComplete()) {
            viewHolder.syncButton.setVisibility(View.VISIBLE);
            viewHolder.syncButton.setOnClickListener(v -> openScanToSync());
        } else {
            viewHolder.syncButton.setVisibility(View.GONE);
        }

        // Shows at most one decimal with half-even rounding, e.g. 150.46 becomes "150.5".
        NumberFormat formatter = new DecimalFormat("##.#");

        viewHolder.amountText.setText(formatter.format(bookingData.getInvoice().getAmount()));

        // Joda parses the start value, and the date and time are shown in the default time zone as
        // "dd-MMM-yy | hh:mmaa".
        Date stime = new DateTime(bookingData.getStartTime()).toDate();
        SimpleDateFormat sdtf = new SimpleDateFormat("dd-MMM-yy");
        String dateString = sdtf.format(stime);

        String tl = "";
        SimpleDateFormat stf = new SimpleDateFormat("hh:mmaa");
        tl = stf.format(stime);
        Date etime = new DateTime(bookingData.getEndTime()).toDate();

        // The millisecond difference is truncated to whole minutes, e.g. 5,459,000 ms gives 90,
        // which formatDuration turns into hours and minutes.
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
        TextView idText, chargerIdText, recipientNameText, energyText, dateText, durationText, amountText;

        Button syncButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);


            idText = itemView.findViewById(R.id.bolt_booking_id_text_view);
            chargerIdText = itemView.findViewById(R.id.bolt_booking_charger_id_text_view);
            recipientNameText = itemView.findViewById(R.id.bolt_booking_recipient_name_text_view);
            energyText = itemView.findViewById(R.id.bolt_booking_energy_text_view);

            durationText = itemView.findViewById(R.id.bolt_booking_duration_text_view);
            dateText = itemView.findViewById(R.id.bolt_booking_date_text_view);
            amountText = itemView.findViewById(R.id.bolt_booking_amount_text_view);
            syncButton = itemView.findViewById(R.id.bolt_booking_sync_button);

        }
    }

    /**
     * Only starts the sync screen; unlike the active-booking list, the current activity stays
     * open.
     */
    private void openScanToSync() {
        Intent intent = new Intent(context, BoltScanToSyncActivity.class);
        context.startActivity(intent);
    }

    /**
     * Splits the minutes into hours and the remainder, adding singular or plural units. For
     * example, 61 gives "1 " plus hourSingle, a space, then "1 " plus minuteSingle, and 45 gives a
     * leading space before "45 " plus minutePlural. Zero or a negative value yields a single
     * space.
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
