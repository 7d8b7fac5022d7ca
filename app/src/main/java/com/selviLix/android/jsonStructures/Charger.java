/*
 * Holds one charger as Gson fills it from JSON. There are no setters or constructor arguments, so
 * every value comes from deserialization and callers only read it. No field carries
 * @SerializedName, so under Gson's default naming each field name is the JSON key, and renaming a
 * field changes which key it reads.
 */
package com.selviLix.android.jsonStructures;

import com.selviLix.android.data.Company;
import com.selviLix.android.data.Subscription;

import java.util.List;

/**
 * A charger as the 002 screens read it (Gson, same JSON keys as data.Charger): status AVAILABLE or
 * INUSE, usageType PRIVATE, PUBLIC_FREE or PUBLIC_PAID.
 */
public class Charger {
    private String UID;
    private String status;
    private String usageType;
    private String upi;
    private String contactName;
    private String contact;
    private String stationName;
    private String address;
    /**
     * These are primitive doubles, so a missing latitude or longitude key leaves 0.0, which cannot
     * be told apart from a real zero coordinate.
     */
    private double latitude;
    private double longitude;
    /**
     * A missing key likewise gives 0.0f here, while the object and list fields stay null.
     */
    private float costPerUnitElectricity;
    /**
     * This is null when the key is absent, so callers must check it before iterating.
     */
    private List<Pricing> pricing;
    private PaymentAccount paymentMethod;
    private Subscription userSubscription;
    private Company company;
    private String bleMac;
    private String version;
    private String otaStatus;
    /**
     * Current and power rating are kept as text, not numbers.
     */
    private String current;
    private String powerRating;
    private String connectorType;
    private String availableFrom;
    private String lastPing;

    public String getUID() { return UID; }

    public String getStatus() { return status; }

    public String getUsageType() { return usageType; }

    public String getUpi() { return upi; }

    public String getContactName() { return contactName; }

    public String getContact() { return contact; }

    public String getStationName() { return stationName; }

    public String getAddress() { return address; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getCostPerUnitElectricity() { return costPerUnitElectricity; }

    public List<Pricing> getPricing() { return pricing; }

    public PaymentAccount getPaymentMethod() { return paymentMethod; }

    public Subscription getUserSubscription() { return userSubscription; }

    public Company getCompany() { return company; }

    public String getBleMac() { return bleMac; }

    public String getVersion() { return version; }

    public String getOtaStatus() { return otaStatus; }

    public String getCurrent() { return current; }

    public String getPowerRating() { return powerRating; }

    public String getConnectorType() { return connectorType; }

    public String getAvailableFrom() { return availableFrom; }

    public String getLastPing() { return lastPing; }
}
