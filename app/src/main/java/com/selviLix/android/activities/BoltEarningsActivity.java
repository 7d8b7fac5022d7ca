/*
 * Shows a user's earnings for a recent window of 7, 14 or 30 days as summary cards, a bar chart
 * and a list. onCreate builds the window's day keys and starts a Retrofit request, and
 * EarningsCallback fills the shared earnings list and then calls showEarnings on the UI thread
 * through ShowEarningsTask. showEarnings selects the entries for the window, sorts them, and fills
 * the summary, the chart and the list. Tapping a summary card changes which measure the chart
 * plots. The filter dialog clears the shared lists before it rebuilds the window and fetches
 * again.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.EarningAnalyticsAdapter;
import com.selviLix.android.adapters.EarningListAdapter;
import com.selviLix.android.jsonStructures.Earning;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so the three summary cards share the one onClick handler below,
 * which tells them apart by view id.
 */
public class BoltEarningsActivity extends BoltBaseActivity implements View.OnClickListener{

    private RecyclerView barChartRecycler;
    private RecyclerView listRecycler;

    private CardView incomeCard;
    private CardView expenseCard;
    private CardView bookingCard;

    private TextView periodLabel;

    private TextView incomeText;
    private TextView electricityText;
    private TextView bookingText;
    private TextView monetaryText;

    private LinearLayout incomeHint;
    private LinearLayout expenseHint;
    private LinearLayout bookingHint;

    private NestedScrollView scrollView;

    /**
     * Package-private so EarningsCallback can append parsed entries and ShowEarningsTask can pass
     * them to showEarnings; only the filter dialog empties it.
     */
    ArrayList<Earning> earnings = new ArrayList<>();
    private AlertDialog filterDialog;
    private ProgressDialog progressDialog;

    /**
     * Day strings in "yyyy-MM-dd" form for the current window, filled by getDate and compared
     * against earningDates.
     */
    private ArrayList<String> dateKeys =new ArrayList<>();
    /**
     * One formatted day per earning, appended by showEarnings in newest-first order; like
     * filteredEarnings it keeps growing across calls until the filter dialog clears it.
     */
    private ArrayList<String> earningDates = new ArrayList<>();
    /**
     * Entries chosen for the window; after showEarnings it is sorted oldest first, and card clicks
     * redraw the chart from it.
     */
    private ArrayList<Earning> filteredEarnings =new ArrayList<>();


    /**
     *  1.Set content view based on the layout
     *  2.Initialise analytics to record this activity
     *  3.Get all view that are defined inside the layout into this activity
     *  4.Prepare the dates of the last seven days
     *  5.Fetch user earnings
     * */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_earnings_activity);
        this.initialiseAnalytics(this.getApplicationContext());
        // Views are looked up before the request starts because the response path writes into
        // them.
        initViews();
        // dateKeys must be filled before the response reaches showEarnings, which compares earning
        // dates against it.
        getDate(7);
        fetchEarnings();
    }



    /**
     *  Initialise views that are defined inside the layout
     * */
    private void initViews() {
        incomeCard = findViewById(R.id.bolt_earning_income_card_view);
        expenseCard = findViewById(R.id.bolt_earning_expense_card_view);
        bookingCard = findViewById(R.id.bolt_earning_booking_card_view);

        periodLabel = findViewById(R.id.selection_type);
        incomeText = findViewById(R.id.bolt_earning_income_text_view);
        electricityText = findViewById(R.id.bolt_earning_electricity_expense_text_view);
        bookingText = findViewById(R.id.bolt_earning_booking_text_view);
        monetaryText = findViewById(R.id.bolt_earning_monetary_expense_text_view);

        incomeHint = findViewById(R.id.bolt_earning_income_hint_layout);
        expenseHint = findViewById(R.id.bolt_earning_expense_hint_layout);
        bookingHint = findViewById(R.id.bolt_earning_booking_hint_layout);
        scrollView = findViewById(R.id.scrollview);

        incomeCard.setOnClickListener(this);
        expenseCard.setOnClickListener(this);
        bookingCard.setOnClickListener(this);

        findViewById(R.id.bolt_earnings_back_button_image_view).setOnClickListener(v -> finish());

        findViewById(R.id.bolt_earnings_layout_filter).setOnClickListener(v -> showFilterDialog());

    }

    /**
     *  Show summary, bar chart and list for the earnings that fall on the selected dates
     * */
    void showEarnings(ArrayList<Earning> earnings) {

        // The summary is reset to zero first, so a window with no entries shows zeros rather than
        // the previous period's totals.
        incomeText.setText(getString(R.string.rupee) + 0);
        electricityText.setText( "0"+ getString(R.string.kwh));
        bookingText.setText( "0 ");
        monetaryText.setText(getString(R.string.rupee) + 0);

        // Comparing second to first orders the list newest first; start times A < B < C end up as
        // C, B, A.
        Collections.sort(earnings, new Comparator<Earning>() {
            @Override
            public int compare(Earning first, Earning second) {
                DateTime stop = new DateTime(first.getStartTime());
                DateTime start = new DateTime(second.getStartTime());
                return start.compareTo(stop);

            }
        });

        for (Earning earning : earnings) {
            String time = earning.getStartTime();
            // Joda parses the start time as ISO text and SimpleDateFormat writes it as a day in
            // the device's default time zone, so the comparison is made by local day.
            DateTime stop = (new DateTime(time));
            Date date1 = stop.toDate();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String formattedDate = simpleDateFormat.format(date1);
            earningDates.add(formattedDate);

        }

        // arraysMatching returns one element per earning date found in dateKeys, so its length is
        // the number of entries dated inside the window.
        String[] matchingsDates = arraysMatching(earningDates,dateKeys);
        // Only that count is used: the first N entries of the newest-first list are taken, where N
        // is the length. For example, with five earnings of which three have dates in dateKeys,
        // earnings 0, 1 and 2 are added.
        for (int i =0; i<matchingsDates.length;i++){
            filteredEarnings.add(earnings.get(i));
        }

        if (filteredEarnings != null && !filteredEarnings.isEmpty()) {
            // Reversing turns the newest-first selection into oldest first before the summary and
            // the income chart are built.
            Collections.reverse(filteredEarnings);
            updateSummary(filteredEarnings);
            showBarChart(filteredEarnings, 0);

            //SORT list
            ArrayList<Earning> list = filteredEarnings;
            // list is the same object as filteredEarnings, so this sort reorders filteredEarnings
            // itself, oldest start time first, and later card clicks see that order.
            Collections.sort(list,  new Comparator<Earning>() {
                @Override
                public int compare(Earning first, Earning second) {
                    DateTime stop = new DateTime(first.getStartTime());
                    DateTime start = new DateTime(second.getStartTime());
                    return stop.compareTo(start);
                }
            });

            showEarningList(list);

            // After a load the income chart is drawn, so the income hint is hidden and the other
            // two hints are shown, matching mType 0 above.
            incomeHint.setVisibility(View.GONE);
            expenseHint.setVisibility(View.VISIBLE);
            bookingHint.setVisibility(View.VISIBLE);
        } else {
            // Nothing falls in the window, so the chart and list drop the previous period's entries.
            barChartRecycler = findViewById(R.id.bolt_earnings_bar_chart_recycler_view);
            barChartRecycler.setAdapter(null);
            listRecycler = findViewById(R.id.bolt_earnings_list_recycler_view);
            listRecycler.setAdapter(null);
        }
    }

    private void fetchEarnings() {
        String token;
        //Get token from prefs , if its not found the operation is cancelled
        SharedPreferences prefs = this.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // Without a stored token the method returns before showing the dialog, so nothing is
        // fetched and the screen keeps its current values.
        if ((token = prefs.getString("user_token_key", null)) == null) {
            return;
        }

        //Show progress dialog
        showProgressDialog();

        //Construct the token string by passing the user token along with "Bearer"
        token = "Bearer " + token;

        //Create a retrofit object to make a request on the getEarnings() method of ApiInterface class
        Retrofit retrofit = ApiClient.getClient();
        ApiInterface apiInterface = retrofit.create(ApiInterface.class);
        // The API key from BoltSDK and the bearer token go with the request, and enqueue runs it
        // asynchronously; EarningsCallback hides the dialog and hands the results back.
        Call<ResponseBody> call = apiInterface.getEarnings(BoltSDK.getInstance().getApiKey(), token);
        call.enqueue(new EarningsCallback(this));
    }

    /**
     *  Show progress dialog if it is not already being shown
     * */
    private void showProgressDialog() {
        // Returning early stops a second fetch from stacking another dialog over a visible one.
        if(progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it with back before the response or failure
        // arrives.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Skipped while the activity is finishing, so no dialog is shown for an activity on its
        // way out.
        if(!isFinishing()) {
            progressDialog.show();
        }
    }


    /**
     *  Hide progress dialog
     * */
    void hideProgressDialog() {
        if(progressDialog == null) {
            return;
        }
        // The reference is cleared only when a dialog was showing; a dialog that never showed
        // because the activity was finishing stays referenced.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     *  Show a dialog to select period of earnings
     * */
    private void showFilterDialog(){
        final CharSequence[] options = {getString(R.string.last_seven_days),getString(R.string.last_two_weeks),getString(R.string.last_month)};
        AlertDialog.Builder builder = new AlertDialog.Builder(BoltEarningsActivity.this);
        // With -1, no option starts checked, so any tap fires the listener, including a tap on the
        // current period.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch(item) {
                    case 0:
                        //last Seven days option selected

                        dateKeys.clear();
                        // Each option clears all four lists first, since showEarnings and
                        // EarningsCallback only append to them; stale dates or entries would
                        // otherwise mix with the new period's.
                        earningDates.clear();
                        filteredEarnings.clear();
                        earnings.clear();
                        // getDate(7), getDate(14) and getDate(30) rebuild dateKeys for that many
                        // days ending today before the new request goes out.
                        getDate(7);
                        periodLabel.setText(getString(R.string.last_seven_days));
                        fetchEarnings();

                        break;
                    case 1:
                        //last Two Weeks option selected
                        dateKeys.clear();
                        earningDates.clear();
                        filteredEarnings.clear();
                        earnings.clear();
                        getDate(14);
                        periodLabel.setText(getString(R.string.last_two_weeks));
                        fetchEarnings();

                        break;
                    case 2:
                        //last month option selected
                        dateKeys.clear();
                        earningDates.clear();
                        filteredEarnings.clear();
                        earnings.clear();
                        getDate(30);
                        periodLabel.setText(getString(R.string.last_month));
                        fetchEarnings();

                        break;
                }
                // The dialog closes after any choice; there is no confirm step.
                filterDialog.dismiss();
            }
        });
        filterDialog = builder.create();
        filterDialog.show();
    }


    /**
     * Returns, in the order of first, each element of first that also occurs in second. Duplicates
     * in first are kept, because the inner loop breaks after one match. For example, first [x, x,
     * y] and second [x, z] give [x, x]. An empty list on either side gives a zero-length array.
     */
    public static String[] arraysMatching(ArrayList<String> first, ArrayList<String> second){

        //Create a list for storing all matching element
        List<String> al = new ArrayList<>();
        //Using nested forloop to getting common elements
        for(String element1 : first){
            for(String element2 : second){
                if(element2.equals(element1)){
                    //al stores all matching elements
                    al.add(element2);
                    break;
                }
            }
        }
        //create string array to store common elements
        String[] commonElements = new String[al.size()];
        for(int i=0;i<al.size();i++){
            commonElements[i] = al.get(i);
        }
        return commonElements;
    }


    /**
     *  Show a message informing user that there is some server error
     * */
    void showServerError(){
        // Wrapped in runOnUiThread because EarningsCallback calls it; the dialog is hidden before
        // the message screen starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                //Constructing intent to start 'GenericMessageActivity'
                Intent startGenericMessageActivity = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extra = new Bundle();
                extra.putString("error_text_message", getString(R.string.server_error));
                // GenericMessageActivity reads the status and show-time values;
                // showNoBookingsError passes the same pair.
                extra.putInt("error_status", 2);
                extra.putInt("error_message_show_time", 2000);
                startGenericMessageActivity.putExtras(extra);

                //Start 'GenericMessageActivity' activity
                startActivity(startGenericMessageActivity);
            }
        });
    }


    /**
     *  Show a message informing user that no bookings were found
     * */
    void showNoBookingsError(){
        // Same flow as showServerError with the no-bookings text; EarningsCallback calls it when
        // the data array is empty, and showEarnings still runs after it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                //Constructing intent to start 'GenericMessageActivity'
                Intent startGenericMessageActivity = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle extra = new Bundle();
                extra.putString("error_text_message", getString(R.string.no_bookings_found));
                extra.putInt("error_status", 2);
                extra.putInt("error_message_show_time", 2000);
                startGenericMessageActivity.putExtras(extra);

                //Start 'GenericMessageActivity' activity
                startActivity(startGenericMessageActivity);
            }
        });
    }

    /**
     * Appends one "yyyy-MM-dd" day per step, where i = 0 is today in the default time zone and i =
     * days - 1 is the oldest day; getDate(7) gives today and the six days before it. It does not
     * clear dateKeys, so callers clear it before rebuilding.
     */
    public void getDate(int days) {
        for(int i = 0;i<days;i++){
            Date myDate = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(myDate);
            // Calendar.add with a negative amount rolls across month and year boundaries, so one
            // step back from the first of a month lands on the last day of the previous month.
            c.add(Calendar.DATE, -i);
            Date lastDate = c.getTime();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String formattedDate = format.format(lastDate);
            dateKeys.add(formattedDate);
        }
    }

    /**
     *  Called when user clicks on any one of the three tabs.
     *  Show earning analytics in a bar chart based on the tab selected.
     * */
    @Override
    public void onClick(View v) {
        // Each card redraws the chart from filteredEarnings with its own type, hides its own hint,
        // shows the other two and scrolls to the top so the chart is in view.
        int id = v.getId();
        if(id == R.id.bolt_earning_income_card_view) {
                showBarChart(filteredEarnings, 0);
                expenseHint.setVisibility(View.VISIBLE);
                bookingHint.setVisibility(View.VISIBLE);
                incomeHint.setVisibility(View.GONE);
                scrollView.fullScroll(View.FOCUS_UP);

        } else if(id == R.id.bolt_earning_expense_card_view) {
                showBarChart(filteredEarnings, 1);
                incomeHint.setVisibility(View.VISIBLE);
                bookingHint.setVisibility(View.VISIBLE);
                expenseHint.setVisibility(View.GONE);
                scrollView.fullScroll(View.FOCUS_UP);

        } else if(id == R.id.bolt_earning_booking_card_view) {
                showBarChart(filteredEarnings, 2);
                incomeHint.setVisibility(View.VISIBLE);
                expenseHint.setVisibility(View.VISIBLE);
                bookingHint.setVisibility(View.GONE);
                scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    /**
     *  Updates summary tab according to mEarningAnalytics
     * */
    private void updateSummary(ArrayList<Earning> mEarningAnalytics) {
        // Each entry counts as one booking. Income is shown in whole rupees. Null cost or
        // consumption values are skipped.
        int bookings = 0;
        // These locals shadow the earnings field, and only this method's totals use them.
        float earnings = 0;
        float consumptionCost= 0;
        float consumption=0;



        for(int i=0; i<mEarningAnalytics.size(); i++) {

            bookings++;
            // getAmount must hold number text: Float.parseFloat throws on null or non-numeric
            // text, whereas cost and consumption are null-checked.
            earnings += Float.parseFloat(mEarningAnalytics.get(i).getAmount());
            if(mEarningAnalytics.get(i).getLeasorCost() != null) {
                consumptionCost += Float.parseFloat(mEarningAnalytics.get(i).getLeasorCost());
                this.getPackageName();
            }
            if(mEarningAnalytics.get(i).getLeaseeConsumption() != null) {
                consumption += Float.parseFloat(mEarningAnalytics.get(i).getLeaseeConsumption());
            }
        }

        // Consumption shows three decimals, so 2.5 becomes "2.500"; income 149.6 rounds to 150,
        // while cost prints as the raw float, such as 12.5.
        DecimalFormat formatter = new DecimalFormat("0.000");
        incomeText.setText(getString(R.string.rupee) + Math.round(earnings));
        electricityText.setText(formatter.format(consumption) + getString(R.string.kwh));
        bookingText.setText(bookings + " ");
        monetaryText.setText(getString(R.string.rupee) + consumptionCost);
        BoltEarningsActivity.this.getPackageName();
    }

    /**
     *  Populate barChart recycler
     * */
    private void showBarChart(ArrayList<Earning> mEarningAnalytics, int mType) {
        // mType 0, 1 and 2 select income, expense and bookings; the outline drawable marks the
        // chosen card and the other two lose theirs. Any other value leaves all foregrounds
        // unchanged.
        if(mType == 0) {
            incomeCard.setForeground(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.card_outline_background));
            expenseCard.setForeground(null);
            bookingCard.setForeground(null);
        } else if(mType == 1) {
            expenseCard.setForeground(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.card_outline_background));
            incomeCard.setForeground(null);
            bookingCard.setForeground(null);
        } else if(mType == 2) {
            bookingCard.setForeground(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.card_outline_background));
            incomeCard.setForeground(null);
            expenseCard.setForeground(null);
        }

        // The card highlight changes even when there is nothing to plot, and the previous adapter
        // then stays in place.
        if(mEarningAnalytics.isEmpty()) {
            return;
        }

        barChartRecycler = findViewById(R.id.bolt_earnings_bar_chart_recycler_view);
        // Nested scrolling is turned off so the enclosing NestedScrollView scrolls the chart along
        // with the rest of the page.
        barChartRecycler.setNestedScrollingEnabled(false);
        barChartRecycler.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is built on each call from the given list and type.
        EarningAnalyticsAdapter earningAnalyticsAdapter = new EarningAnalyticsAdapter(mEarningAnalytics,
                mType, this);
        barChartRecycler.setAdapter(earningAnalyticsAdapter);
        earningAnalyticsAdapter.notifyDataSetChanged();
    }

    /**
     *  Populate earning list
     * */
    private void showEarningList(ArrayList<Earning> mEarningAnalytics) {
        if(mEarningAnalytics.isEmpty()) {
            return;
        }

        listRecycler = findViewById(R.id.bolt_earnings_list_recycler_view);
        listRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With reverse layout, item 0 is placed at the far end, so the oldest-first list shows its
        // newest entry at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        listRecycler.setLayoutManager(linearLayoutManager);
        EarningListAdapter earningListAdapter = new EarningListAdapter(mEarningAnalytics, this);
        listRecycler.setAdapter(earningListAdapter);
        earningListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a visible progress dialog from outliving the activity when it is
        // destroyed mid-request.
        hideProgressDialog();
        super.onDestroy();
    }
}
