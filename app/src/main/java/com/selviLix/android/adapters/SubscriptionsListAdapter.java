/*
 * Binds subscriptions to rows showing the policy name, description, offer type and end date. Each
 * bind first sets every field to the not-available string and then overwrites it only where the
 * data is present. The end date is parsed with Joda and formatted as day, short month and
 * four-digit year.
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
import com.selviLix.android.data.Subscription;
import com.selviLix.android.data.SubscriptionOffers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class SubscriptionsListAdapter extends RecyclerView.Adapter<SubscriptionsListAdapter.ViewHolder> {

    private List<Subscription> subscriptions;
    private Context context;

    public SubscriptionsListAdapter(List<Subscription> subscriptionList, Context context) {
        this.context = context;
        subscriptions = subscriptionList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, descriptionText, typeText, validTillText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.bolt_subscription_name_text_view);
            descriptionText = itemView.findViewById(R.id.bolt_subscription_description_text_view);
            typeText = itemView.findViewById(R.id.bolt_subscription_type_text_view);
            validTillText = itemView.findViewById(R.id.bolt_subscription_valid_till_text_view);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bolt_subscriptions_list_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A null entry returns early without resetting the row, so a reused holder keeps its
        // earlier text.
        Subscription subscription = subscriptions.get(position);
        if (subscription == null) {
            return;
        }

        // Name, description and type start as the not-available string and are overwritten only
        // when present and non-empty. A missing policy writes the not-available string to all three.
        holder.nameText.setText(context.getString(R.string.not_available));
        holder.descriptionText.setText(context.getString(R.string.not_available));
        holder.typeText.setText(context.getString(R.string.not_available));
        if(subscription.getSubscriptionPolicy() != null) {
            if(subscription.getSubscriptionPolicy().getName() != null && !subscription.getSubscriptionPolicy().getName().isEmpty()) {
                holder.nameText.setText(subscription.getSubscriptionPolicy().getName());
            }

            if(subscription.getSubscriptionPolicy().getDescription() != null && !subscription.getSubscriptionPolicy().getDescription().isEmpty()) {
                holder.descriptionText.setText(subscription.getSubscriptionPolicy().getDescription());
            }

            // Only the first offer is read, and it is cast to SubscriptionOffers to get its type.
            // An empty list or a null type leaves the not-available text.
            if(subscription.getSubscriptionPolicy().getOffers() != null && subscription.getSubscriptionPolicy().getOffers().size() > 0) {
                if(((SubscriptionOffers) subscription.getSubscriptionPolicy().getOffers().get(0)).getType() != null) {
                    holder.typeText.setText(((SubscriptionOffers) subscription.getSubscriptionPolicy().getOffers().get(0)).getType());
                }
            }
        }
        else {
            holder.nameText.setText(context.getString(R.string.not_available));
            holder.descriptionText.setText(context.getString(R.string.not_available));
            holder.typeText.setText(context.getString(R.string.not_available));
        }

        // Set before parsing so that any exception from parsing or formatting the end time, which
        // the catch drops, leaves the not-available text. The date uses the default locale and
        // time zone.
        holder.validTillText.setText(context.getString(R.string.not_available));
        if(subscription.getEndTime() != null) {
            try {
                Date dateTime = new DateTime(subscription.getEndTime()).toDate();
                String dateStr = new SimpleDateFormat("dd-MMM-yyyy").format(dateTime);
                holder.validTillText.setText(dateStr);
            } catch (Exception e) { }
        }
    }

    @Override
    public int getItemCount() {
        // Read from the list held by reference, so the count follows any change made to that list.
        return subscriptions.size();
    }
}
