package com.selviLix.android.jsonStructures;

/**
 * The charger a booking or an earning belongs to, as the server nests it under "asset".
 */
public class Asset {
    private String UID;
    private String key;
    private String bleMac;
    private String contact;
    private String contactName;
    private boolean syncComplete;

    public String getUID() { return UID; }

    public String getKey() { return key; }

    public String getBleMac() { return bleMac; }

    public String getContact() { return contact; }

    public String getContactName() { return contactName; }

    public boolean isSyncComplete() { return syncComplete; }
}
