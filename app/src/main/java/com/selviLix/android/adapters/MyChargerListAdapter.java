/*
 * Fills one row per Charger with its UID, station name, address, current and power rating, a
 * socket icon chosen from the connector type, and an update button shown only when the OTA status
 * calls for it. RecyclerView calls onCreateViewHolder to inflate a row, and the ViewHolder looks
 * up its views once. onBindViewHolder then writes one charger's values and tap handlers into those
 * cached views each time a row is shown. Each tap starts an activity from the shared context and
 * passes the charger's UID as an extra.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltMyChargerAnalytics;
import com.selviLix.android.activities.BoltQrCodeDisplayActivity;
import com.selviLix.android.activities.BoltScanToUpdateActivity;
import com.selviLix.android.activities.BoltServiceProviderActivity;
import com.selviLix.android.activities.BoltViewChargerDetailsActivity;
import com.selviLix.android.jsonStructures.Charger;

import java.util.List;

/**
 * Binds Charger rows. Click listeners are reattached on every bind, so a reused row opens the
 * charger now at its position.
 */
public class MyChargerListAdapter extends RecyclerView.Adapter<MyChargerListAdapter.ViewHolder> {

    /**
     * Compared with equals against the charger's OTA status, so the match is exact and
     * case-sensitive.
     */
    private final String updateRequiredStatus = "UPDATE_REQUIRED";
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it live, so whoever
     * owns the list must notify the adapter after changing it.
     */
    private List<Charger> chargers;
    /**
     * Supplies the socket drawables and starts every destination activity reached from a row.
     */
    private Context context;

    public MyChargerListAdapter(List<Charger> chargerList, Context context) {
        chargers = chargerList;
        this.context = context;
    }


    /**
     * Non-static inner class, so each holder keeps a reference to its adapter; it exists so
     * findViewById runs once per inflated row, not once per bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView uidText, stationNameText, powerAndCurrentText, addressText;
        ImageView socketTypeImage;
        LinearLayout showDetailsLayout, showQrCodeLayout, showAnalyticsLayout, serviceProviderLayout;
        Button updateButton;

        /**
         * Each id must exist in bolt_my_charger_row_item, otherwise the field stays null and the
         * first bind that touches it throws.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            uidText = itemView.findViewById(R.id.bolt_my_charger_uid_text_view);
            stationNameText = itemView.findViewById(R.id.bolt_my_charger_recipient_station_name_text_view);
            powerAndCurrentText = itemView.findViewById(R.id.bolt_my_charger_power_and_current_text_view);
            addressText = itemView.findViewById(R.id.bolt_my_charger_recipient_station_address_text_view);
            socketTypeImage = itemView.findViewById(R.id.bolt_my_charger_socket_type_image_view);
            showQrCodeLayout = itemView.findViewById(R.id.bolt_my_charger_show_qr_code_layout);
            showAnalyticsLayout = itemView.findViewById(R.id.bolt_my_charger_show_analytics_layout);
            showDetailsLayout = itemView.findViewById(R.id.bolt_my_charger_show_details_layout);
            serviceProviderLayout = itemView.findViewById(R.id.bolt_my_charger_service_provider_layout);
            updateButton = itemView.findViewById(R.id.bolt_my_charger_update_button);
        }
    }

    /**
     * Launched without FLAG_ACTIVITY_NEW_TASK, so the context is expected to be an Activity.
     */
    private void openScanToUpdate()
    {
        Intent intent = new Intent(context, BoltScanToUpdateActivity.class);
        context.startActivity(intent);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bolt_my_charger_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Charger charger = chargers.get(position);

        // Returning early leaves a reused row showing the text, icon and listeners of whichever
        // charger it last showed.
        if (charger == null) {
            return;
        }

        // The null check comes first so a charger with no OTA status hides the button instead of
        // throwing.
        if(charger.getOtaStatus() != null && charger.getOtaStatus().equals(updateRequiredStatus)) {
            holder.updateButton.setVisibility(View.VISIBLE);
            // The handler ignores the charger, so every visible update button opens the same scan
            // screen.
            holder.updateButton.setOnClickListener(v -> openScanToUpdate());
        }
        else {
            // Hidden explicitly because a reused row may still show the button from an earlier
            // charger.
            holder.updateButton.setVisibility(View.GONE);
        }

        holder.uidText.setText(charger.getUID());
        // A missing name or address shows an empty string; present values are trimmed of
        // surrounding whitespace.
        holder.stationNameText.setText(charger.getStationName() == null ? "" : charger.getStationName().trim());
        holder.addressText.setText(charger.getAddress() == null ? "" : charger.getAddress().trim());
        // Joined with a comma and a space; a null getter result appears as the word null through
        // string concatenation.
        holder.powerAndCurrentText.setText(charger.getCurrent() + ", " + charger.getPowerRating());

        // Only these three exact, case-sensitive labels select an icon.
        if (charger.getConnectorType().equals("5A/15A Socket")) {
            holder.socketTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_5_15_amp));
        } else if (charger.getConnectorType().equals("5A Socket")) {
            holder.socketTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_5_amp));
        } else if (charger.getConnectorType().equals("15A Socket")) {
            holder.socketTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_15_amp));
        } else {
            // Cleared so a reused row does not keep the icon of an earlier charger whose label
            // matched.
            holder.socketTypeImage.setImageDrawable(null);
        }

        // Each destination reads the UID under its own extra key: "qrCodeArg", "charger_uid_key"
        // or "uidArgKey". Renaming a key here needs the same change in the receiving activity.
        holder.showQrCodeLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, BoltQrCodeDisplayActivity.class);
            intent.putExtra("qrCodeArg", charger.getUID());
            context.startActivity(intent);
        });

        holder.showDetailsLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, BoltViewChargerDetailsActivity.class);
            intent.putExtra("charger_uid_key", charger.getUID());
            context.startActivity(intent);
        });

        holder.showAnalyticsLayout.setOnClickListener(v -> {
            // The details and analytics screens read the UID under the same key, so those two must
            // change together.
            Intent analyticsActivity = new Intent(context, BoltMyChargerAnalytics.class);
            analyticsActivity.putExtra("charger_uid_key", charger.getUID());
            context.startActivity(analyticsActivity);
        });

        holder.serviceProviderLayout.setOnClickListener(v -> {
            Intent yourActivity = new Intent(context, BoltServiceProviderActivity.class);
            yourActivity.putExtra("uidArgKey", charger.getUID());
            context.startActivity(yourActivity);
        });
    }

    @Override
    public int getItemCount() {
        // Counts null entries too; those rows are bound with no new content.
        return chargers.size();
    }
}
