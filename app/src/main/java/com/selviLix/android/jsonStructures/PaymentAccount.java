/*
 * Holds one payout account as Gson fills it, reusing the internal bank and contact types for its
 * nested objects. Values are only read back through getters.
 */
package com.selviLix.android.jsonStructures;

import com.selviLix.android.data.BankDetailsInternal;
import com.selviLix.android.data.ContactInfoInternal;

/**
 * A payout account (same JSON keys as data.PaymentAccountInternal); status DELETED marks a removed
 * one.
 */
public class PaymentAccount {
    private String id;
    private String name;
    /**
     * Status and stage stay free text; nothing here checks them against known values.
     */
    private String status;
    private String stage;
    private BankDetailsInternal bankDetails;
    private ContactInfoInternal contactInfo;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getStatus() { return status; }

    public String getStage() { return stage; }

    public BankDetailsInternal getBankDetails() { return bankDetails; }

    public ContactInfoInternal getContactInfo() { return contactInfo; }
}
