package com.selviLix.android.jsonStructures;

import com.selviLix.android.data.Vendor;

/**
 * One booking of the owner's chargers as the earnings call lists it. Amounts and energy are
 * numbers as text; clearanceStatus PENDING, PAID or COMPLETED.
 */
public class Earning {
    private String id;
    private String startTime;
    private String endTime;
    private String amount;
    private String leasorCost;
    private String leaseeConsumption;
    private String clearanceStatus;
    private String upi;
    private Vendor vendor;
    private Asset asset;

    public String getId() { return id; }

    public String getStartTime() { return startTime; }

    public String getEndTime() { return endTime; }

    public String getAmount() { return amount; }

    public String getLeasorCost() { return leasorCost; }

    public String getLeaseeConsumption() { return leaseeConsumption; }

    public String getClearanceStatus() { return clearanceStatus; }

    public String getUpi() { return upi; }

    public Vendor getVendor() { return vendor; }

    public Asset getAsset() { return asset; }
}
