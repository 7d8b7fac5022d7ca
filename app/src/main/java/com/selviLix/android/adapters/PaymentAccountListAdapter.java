/*
 * Shows saved payment accounts as rows with account number, IFSC, holder, bank name and nickname.
 * onBindViewHolder fills each row from the account's bank details and wires two taps. The details
 * area opens a details activity with the account serialized as JSON. In "selectMode" the summary
 * area passes the account back to the list activity that hosts the adapter.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.activities.BoltPaymentAccountDetailsActivity;
import com.selviLix.android.activities.BoltPaymentAccountListActivity;
import com.selviLix.android.jsonStructures.PaymentAccount;
import com.google.gson.Gson;

import java.util.List;

public class PaymentAccountListAdapter extends RecyclerView.Adapter<PaymentAccountListAdapter.ViewHolder> {

    private List<PaymentAccount> accounts;
    private Context context;
    /**
     * Compared only against "selectMode"; it must not be null, since equals is called on it in
     * every bind.
     */
    private String mode;

    public PaymentAccountListAdapter(List<PaymentAccount> paymentAccountList, Context context, String mode) {
        accounts = paymentAccountList;
        this.context = context;
        this.mode = mode;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView accountNumberText, ifscCodeText, beneficiaryNameText, bankNameText, nickNameText;
        ImageView bankImage;
        LinearLayout showDetailsLayout, summaryLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            accountNumberText = itemView.findViewById(R.id.bolt_payment_account_number_text_view);
            ifscCodeText = itemView.findViewById(R.id.bolt_payment_account_ifsc_code_text_view);
            bankNameText = itemView.findViewById(R.id.bolt_payment_account_bank_name_text_view);
            beneficiaryNameText = itemView.findViewById(R.id.bolt_payment_account_beneficiary_name_text_view);
            nickNameText = itemView.findViewById(R.id.bolt_payment_account_nick_name_text_view);
            bankImage = itemView.findViewById(R.id.bolt_payment_account_bank_image_view);
            showDetailsLayout = itemView.findViewById(R.id.bolt_payment_account_show_details_layout);
            summaryLayout = itemView.findViewById(R.id.bolt_payment_account_summary_linear_layout);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bolt_payment_account_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // A null entry returns early, leaving the reused holder's earlier text and listeners in
        // place.
        PaymentAccount account = accounts.get(position);

        if (account == null) {
            return;
        }

        // The bank details are read without a null check, so every non-null account must carry
        // them.
        holder.accountNumberText.setText(account.getBankDetails().getBankAccount());
        holder.ifscCodeText.setText(account.getBankDetails().getIfsc());
        holder.beneficiaryNameText.setText(account.getBankDetails().getAccountHolder());
        holder.bankNameText.setText(account.getBankDetails().getBankName());
        holder.nickNameText.setText(account.getName());

        // The whole account is turned into a JSON string by Gson at click time and passed as an
        // extra under "paymentAccJsonKey".
        holder.showDetailsLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, BoltPaymentAccountDetailsActivity.class);
            intent.putExtra("paymentAccJsonKey", new Gson().toJson(account));
            context.startActivity(intent);
        });

        // In select mode the tap hands the account straight to the hosting activity, so the
        // context must be that list activity or the cast throws. In any other mode no listener is
        // set on the summary.
        if(mode.equals("selectMode")) {
            holder.summaryLayout.setOnClickListener(v -> {
                ((BoltPaymentAccountListActivity)context).returnPaymentAccountInResult(account);
            });
        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }
}
