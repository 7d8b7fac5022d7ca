/*
 * Draws one bar chart of earnings grouped by calendar day, with a maximum, a total and a daily
 * average shown under it. The chart shows summed amounts, summed costs or a count of bookings,
 * depending on the type given at construction. The adapter always reports a single row. Its holder
 * stores the found views in the adapter's own fields, and the populate methods read those shared
 * fields rather than the holder. Each populate method groups entries by day, builds the bar
 * entries, styles the chart and then writes the summary texts.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Earning;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class EarningAnalyticsAdapter extends RecyclerView.Adapter<EarningAnalyticsAdapter.MyBarChatHolder> {

    /**
     * Held by reference. onBindViewHolder casts it to ArrayList, so it must be one when bound.
     */
    private List<Earning> earnings;
    /**
     * Selects the chart: 0 for amounts, 1 for leasor costs, 2 for booking counts. Any other value
     * binds nothing.
     */
    private int type;
    private Context context;

    /**
     * Filled by the MyBarChatHolder constructor and read by every populate method. They stay null
     * until a holder has been created.
     */
    private BarChart analyticsChart;
    private TextView maxDistanceText;
    private TextView totalDistanceText;
    private TextView avgDistanceText;
    private TextView tripsTypeText;
    private TextView maxMoneyText, totalMoneyText, avgMoneyText;
    /**
     * Length of the bar rise animation, in milliseconds, as passed to animateY.
     */
    private final int animationDuration = 500;

    public EarningAnalyticsAdapter(List<Earning> earningList, int type, Context context){
        earnings = earningList;
        this.type = type;
        this.context = context;
    }

    @NonNull
    @Override
    public MyBarChatHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.bolt_earnings_barchart_view, viewGroup,false);

        return new MyBarChatHolder(view);
    }

    /**
     * Sums amounts per day. For example, entries on 1 March of 100 and 50 and on 3 March of 30
     * give bars 150 and 30, a maximum of 150, a total of 180 and an average of 180 / 3 = 60.
     * Unlike the other two charts, it does not rewrite the header and label texts.
     */
    private void populateAmountChart(ArrayList<Earning> mEarningList) {
        // Skips drawing when the context or any view is missing, for example when the layout lacks
        // one of the ids.
        if(context==null || analyticsChart==null ||
        maxDistanceText==null || totalDistanceText==null
        || avgDistanceText==null || tripsTypeText==null
        || maxMoneyText==null || avgMoneyText==null || totalMoneyText==null){
            return;
        }

        //set data
        ArrayList<BarEntry> entries = new ArrayList<>();
        float maxAmount = 0;
        float totalAmount = 0;

        // Keeps the first earning seen for each calendar day, in list order. That earning stands
        // for the day in the bar index and in the axis label.
        ArrayList<Earning> uniqueDays = new ArrayList<>();
        for(Earning earning : mEarningList){
            boolean exists = false;
            for(Earning earning1 : uniqueDays){
                DateTime dateTime = new DateTime(earning1.getStartTime());
                DateTime dateTime1 = new DateTime(earning.getStartTime());
                if(isSameDay(dateTime.toDate(),dateTime1.toDate())
                        || earning1.equals(earning)){
                    exists = true; break;
                }
            }
            if(!exists) uniqueDays.add(earning);
        }
        // Each day's bar index is its position in uniqueDays, which the axis formatter relies on
        // to find the label.
        int index = 0;
        for(Earning earning : uniqueDays){
            //same date
            float total = 0;
            for(Earning earning1 : mEarningList){
                DateTime dateTime = new DateTime(earning.getStartTime());
                DateTime dateTime1 = new DateTime(earning1.getStartTime());
                if(isSameDay(dateTime.toDate(),dateTime1.toDate())){
                    // Every earning on the same day adds to the total. A non-numeric amount throws
                    // NumberFormatException, and a null amount throws NullPointerException.
                    total += Float.parseFloat(earning1.getAmount());
                }
            }
            entries.add(new BarEntry(index++,total));
            maxAmount = maxAmount < total ? total : maxAmount;
            totalAmount += total;
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorRegularText,typedValue,true);
        int textColor = typedValue.data;

        // The string passed here becomes the legend label of the data set.
        BarDataSet barDataSet = new BarDataSet(entries,context.getString(R.string.rupee));
        barDataSet.setColor(ContextCompat.getColor(context,R.color.revos_green_dark));
        barDataSet.setValueTextColor(textColor);

        analyticsChart.getXAxis().setDrawLabels(true);
        analyticsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        analyticsChart.getXAxis().setGranularityEnabled(true);
        // One label per day, and granularity 1 keeps the labels on whole bar indices.
        analyticsChart.getXAxis().setLabelCount(uniqueDays.size());
        analyticsChart.getXAxis().setLabelRotationAngle(-20);
        analyticsChart.getXAxis().setGranularity(1);
        analyticsChart.getXAxis().setTextColor(textColor);
        analyticsChart.getXAxis().setTextSize(8f);
        analyticsChart.getXAxis().setDrawGridLines(false);
        // Maps a bar index back to its day's representative earning and prints its date as
        // day-month.
        analyticsChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Rounding turns the float axis value back into the list index that was assigned
                // when the bars were built.
                Earning earning = uniqueDays.get(Math.round(value));
                Date date = new DateTime(earning.getStartTime()).toDate();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
                String dateString = simpleDateFormat.format(date);
                return dateString != null ? dateString : context.getResources().getString(R.string.not_applicable);
            }
        });

        analyticsChart.getDescription().setTextColor(textColor);
        analyticsChart.getDescription().setEnabled(false);
        analyticsChart.getLegend().setEnabled(true);
        analyticsChart.getLegend().setTextColor(textColor);

        analyticsChart.getAxisLeft().setTextColor(textColor);
        analyticsChart.getAxisRight().setDrawLabels(false);
        analyticsChart.getAxisRight().setAxisMinimum(0);
        analyticsChart.getAxisLeft().setAxisMinimum(0);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.5f);

        analyticsChart.setData(barData);
        analyticsChart.animateY(animationDuration);

        // FLOOR truncates to one decimal, so 12.37 shows as 12.3, and whole numbers drop the
        // decimal, so 150.0 shows as 150.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);

        maxDistanceText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee),decimalFormat.format(maxAmount)));
        totalDistanceText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee),decimalFormat.format(totalAmount)));

        //avg
        Days daysDifference = Days.daysBetween(new DateTime(uniqueDays.get(0).getStartTime()).toLocalDate(), new DateTime(uniqueDays.get(uniqueDays.size()-1).getStartTime()).toLocalDate());
        // The floor of 1 keeps a last day earlier than the first from dividing by zero or a
        // negative number.
        int days = Math.max(1,daysDifference.getDays() + 1);
        // The span runs from the first to the last representative day in list order, counting both
        // ends. In the example above, 1 March to 3 March gives 3 days, even though 2 March has no
        // bar.
        totalAmount /= days;
        avgDistanceText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee), decimalFormat.format(totalAmount)));
    }

    /**
     * Same grouping as the amount chart, but it sums leasor costs and also sets the header and
     * label texts.
     */
    private void populateCostChart(ArrayList<Earning> mEarningList) {
        if(context==null || analyticsChart==null ||
                maxDistanceText==null || totalDistanceText==null
                || avgDistanceText==null || tripsTypeText==null
                || maxMoneyText==null || avgMoneyText==null || totalMoneyText==null){
            return;
        }

        //earning type
        tripsTypeText.setText(context.getResources().getString(R.string.electricity_expense));
        maxMoneyText.setText(context.getResources().getString(R.string.analytics_max));
        avgMoneyText.setText(context.getResources().getString(R.string.analytics_avg));
        totalMoneyText.setText(context.getResources().getString(R.string.analytics_total));

        //set data
        ArrayList<BarEntry> entries = new ArrayList<>();
        float maxCost = 0;
        float totalCost = 0;

        ArrayList<Earning> uniqueDays = new ArrayList<>();
        for(Earning earning : mEarningList){
            boolean exists = false;
            for(Earning earning1 : uniqueDays){
                DateTime dateTime = new DateTime(earning1.getStartTime());
                DateTime dateTime1 = new DateTime(earning.getStartTime());
                if(isSameDay(dateTime.toDate(),dateTime1.toDate())
                        || earning1.equals(earning)){
                    exists = true; break;
                }
            }
            if(!exists) uniqueDays.add(earning);
        }
        int index = 0;
        for(Earning earning : uniqueDays){
            //same date
            float total = 0;

            for(Earning earning1 : mEarningList){
                DateTime dateTime = new DateTime(earning.getStartTime());
                DateTime dateTime1 = new DateTime(earning1.getStartTime());
                // Null costs are skipped, so a day whose earnings all lack a cost still gets a bar
                // of 0.
                if(isSameDay(dateTime.toDate(),dateTime1.toDate()) && earning1.getLeasorCost()!=null){
                    total +=Float.parseFloat(earning1.getLeasorCost());
                }
            }

            entries.add(new BarEntry(index++,total));
            maxCost = maxCost < total ? total : maxCost;
            totalCost += total;
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorRegularText,typedValue,true);
        int textColor = typedValue.data;

        BarDataSet barDataSet = new BarDataSet(entries,context.getString(R.string.kwh));
        barDataSet.setColor(ContextCompat.getColor(context,R.color.revos_green_dark));
        barDataSet.setValueTextColor(textColor);

        analyticsChart.getXAxis().setDrawLabels(true);
        analyticsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        analyticsChart.getXAxis().setGranularityEnabled(true);
        analyticsChart.getXAxis().setLabelCount(uniqueDays.size());
        analyticsChart.getXAxis().setLabelRotationAngle(-20);
        analyticsChart.getXAxis().setGranularity(1);
        analyticsChart.getXAxis().setTextColor(textColor);
        analyticsChart.getXAxis().setTextSize(8f);
        analyticsChart.getXAxis().setDrawGridLines(false);
        analyticsChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Earning earning = uniqueDays.get(Math.round(value));
                Date date = new DateTime(earning.getStartTime()).toDate();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
                String dateString = simpleDateFormat.format(date);
                return dateString != null ? dateString : context.getResources().getString(R.string.not_applicable);
            }
        });

        analyticsChart.getDescription().setTextColor(textColor);
        analyticsChart.getDescription().setEnabled(false);
        analyticsChart.getLegend().setEnabled(true);
        analyticsChart.getLegend().setTextColor(textColor);

        analyticsChart.getAxisLeft().setTextColor(textColor);
        analyticsChart.getAxisRight().setDrawLabels(false);
        analyticsChart.getAxisRight().setAxisMinimum(0);
        analyticsChart.getAxisLeft().setAxisMinimum(0);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.5f);

        analyticsChart.setData(barData);
        analyticsChart.animateY(animationDuration);

        // Always shows one decimal with the default half-even rounding, so 150 shows as 150.0 and
        // 12.37 as 12.4.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        maxDistanceText.setText(String.format("%s %s",context.getResources().getString(R.string.rupee),decimalFormat.format(maxCost)));
        totalDistanceText.setText(String.format("%s %s",context.getResources().getString(R.string.rupee),decimalFormat.format(totalCost)));

        //avg
        Days daysDifference = Days.daysBetween(new DateTime(uniqueDays.get(0).getStartTime()).toLocalDate(), new DateTime(uniqueDays.get(uniqueDays.size()-1).getStartTime()).toLocalDate());
        // For example, representatives on 5 and 9 May give daysBetween 4, so the total is divided
        // by 5.
        int days = Math.max(1,daysDifference.getDays() + 1);
        totalCost /= days;
        avgDistanceText.setText(String.format("%s %s",context.getResources().getString(R.string.rupee),decimalFormat.format(totalCost)));
    }

    /**
     * Counts earnings per day instead of summing a value. Days are grouped the same way as in the
     * other two charts.
     */
    private void populateBookingChart(ArrayList<Earning> mEarningList) {
        if(context==null || analyticsChart==null ||
                maxDistanceText==null || totalDistanceText==null
                || avgDistanceText==null || tripsTypeText==null
                || maxMoneyText==null || avgMoneyText==null || totalMoneyText==null){
            return;
        }

        //earning type
        tripsTypeText.setText(context.getResources().getString(R.string.bookings));
        maxMoneyText.setText(context.getResources().getString(R.string.analytics_max));
        avgMoneyText.setText(context.getResources().getString(R.string.analytics_avg));
        totalMoneyText.setText(context.getResources().getString(R.string.analytics_total));

        //set data
        ArrayList<BarEntry> entries = new ArrayList<>();
        int maxBookings = 0;
        int totalBookings = 0;

        ArrayList<Earning> uniqueDays = new ArrayList<>();
        for(Earning earning : mEarningList){
            boolean exists = false;
            for(Earning earning1 : uniqueDays){
                DateTime dateTime = new DateTime(earning1.getStartTime());
                DateTime dateTime1 = new DateTime(earning.getStartTime());
                if(isSameDay(dateTime.toDate(),dateTime1.toDate()) || earning1.equals(earning)){
                    exists = true; break;
                }
            }
            if(!exists) uniqueDays.add(earning);
        }
        int index = 0;
        for(Earning earning : uniqueDays){
            //same date
            int bookings = 0;
            // Every earning whose start falls on the representative's day counts, including the
            // representative itself.
            for(Earning earning1 : mEarningList){
                DateTime dateTime = new DateTime(earning.getStartTime());
                DateTime dateTime1 = new DateTime(earning1.getStartTime());
                if(isSameDay(dateTime.toDate(),dateTime1.toDate())){
                    bookings++;
                }
            }
            entries.add(new BarEntry(index++,bookings));
            maxBookings = maxBookings < bookings ? bookings : maxBookings;
            totalBookings += bookings;
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorRegularText,typedValue,true);
        int textColor = typedValue.data;

        BarDataSet barDataSet = new BarDataSet(entries,context.getString(R.string.bookings));
        barDataSet.setColor(ContextCompat.getColor(context,R.color.revos_green_dark));
        barDataSet.setValueTextColor(textColor);

        analyticsChart.getXAxis().setDrawLabels(true);
        analyticsChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        analyticsChart.getXAxis().setGranularityEnabled(true);
        analyticsChart.getXAxis().setLabelCount(uniqueDays.size());
        analyticsChart.getXAxis().setLabelRotationAngle(-20);
        analyticsChart.getXAxis().setGranularity(1);
        analyticsChart.getXAxis().setTextColor(textColor);
        analyticsChart.getXAxis().setTextSize(8f);
        analyticsChart.getXAxis().setDrawGridLines(false);
        analyticsChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Earning earning = uniqueDays.get(Math.round(value));
                Date date = new DateTime(earning.getStartTime()).toDate();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
                String dateString = simpleDateFormat.format(date);
                return dateString != null ? dateString : context.getResources().getString(R.string.not_applicable);
            }
        });

        analyticsChart.getDescription().setTextColor(textColor);
        analyticsChart.getDescription().setEnabled(false);
        analyticsChart.getLegend().setEnabled(true);
        analyticsChart.getLegend().setTextColor(textColor);

        analyticsChart.getAxisLeft().setTextColor(textColor);
        analyticsChart.getAxisRight().setDrawLabels(false);
        analyticsChart.getAxisRight().setAxisMinimum(0);
        analyticsChart.getAxisLeft().setAxisMinimum(0);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.5f);

        analyticsChart.setData(barData);
        analyticsChart.animateY(animationDuration);

        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);

        // Booking figures carry no currency prefix, unlike the other two charts.
        maxDistanceText.setText(decimalFormat.format(maxBookings));
        totalDistanceText.setText(decimalFormat.format(totalBookings));

        //avg
        Days daysDifference = Days.daysBetween(new DateTime(uniqueDays.get(0).getStartTime()).toLocalDate(), new DateTime(uniqueDays.get(uniqueDays.size()-1).getStartTime()).toLocalDate());
        int days = Math.max(1,daysDifference.getDays() + 1);
        // Integer division truncates, so 7 bookings over 3 days shows an average of 2.
        totalBookings /= days;
        avgDistanceText.setText(decimalFormat.format(totalBookings));
    }

    /**
     * Compares year, month and day after converting both instants to LocalDate in the default time
     * zone. Two times on the same UTC date can therefore fall on different local days.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        LocalDate localDate1 = new LocalDate(date1);
        LocalDate localDate2 = new LocalDate(date2);
        return (localDate1.equals(localDate2));
    }

    @Override
    public void onBindViewHolder(@NonNull MyBarChatHolder mySwipeController, int i) {

        // Returning on an empty list is what keeps uniqueDays.get(0) in the populate methods from
        // failing.
        if(earnings==null || earnings.isEmpty()) return;

        // Only the null check uses the item at this position. Every chart is drawn from the whole
        // list, and since there is a single row the position is 0.
        final Earning mark = earnings.get(i);
        if(mark==null) {
            return;
        }

        // Each populate method redraws the chart and rewrites its texts from scratch on every
        // bind.
        if(type==0){
            populateAmountChart((ArrayList<Earning>) earnings);
        }else if(type==1){
            populateCostChart((ArrayList<Earning>) earnings);
        }else if(type==2){
            populateBookingChart((ArrayList<Earning>) earnings);
        }
    }

    @Override
    public int getItemCount() {
        // A single row holds the whole chart, whatever the size of the list.
        return 1;
    }

    /**
     * Stores the found views in the enclosing adapter's fields rather than its own. The views of
     * the latest holder created are the ones that get drawn.
     */
    public class MyBarChatHolder extends RecyclerView.ViewHolder{

        public MyBarChatHolder(@NonNull View itemView) {
            super(itemView);
            analyticsChart = itemView.findViewById(R.id.analytics_chart);
            maxDistanceText = itemView.findViewById(R.id.analytics_max_distance_text_view);
            totalDistanceText = itemView.findViewById(R.id.analytics_total_distance_text_view);
            avgDistanceText = itemView.findViewById(R.id.analytics_avg_distance_text_view);
            tripsTypeText = itemView.findViewById(R.id.trips_type);
            maxMoneyText = itemView.findViewById(R.id.max_money);
            totalMoneyText = itemView.findViewById(R.id.total_money);
            avgMoneyText = itemView.findViewById(R.id.avg_money);
        }
    }
}
