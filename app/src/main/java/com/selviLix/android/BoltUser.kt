/*
 * Carries a user's identity and optional profile data, and can only be created through the nested
 * Builder. Builder setters return the builder for chaining. build passes the builder to the
 * private constructor, which copies each value once. A non-null buy charger URL is also saved to
 * "userPrefs" under buy_charger_url_key.
 */
package com.selviLix.android

import android.content.Context

class BoltUser private constructor(builder: Builder) {
    internal var phoneNumber: String? = builder.phoneNumber
    internal var email: String? = builder.email
    internal var firstName: String? = builder.firstName
    internal var lastName: String? = builder.lastName
    internal var firebaseToken: String? = builder.firebaseToken
    private var buyChargerUrl: String? = builder.buyChargerUrl
    internal var context: Context = builder.context
    internal var apiToken: String = builder.apiToken
    internal var userId: String = builder.userId

    init {
        // The 002 screens read the link back through sdk.BoltSDK.getBuyUrl.
        buyChargerUrl?.let {
            context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit().putString("buy_charger_url_key", it).apply()
        }
    }

    /**
     * context, apiToken and userId are required at construction, and every other field starts as
     * null.
     */
    class Builder(context: Context, apiToken: String, userId: String) {
        var context: Context = context
        var apiToken: String = apiToken
        var userId: String = userId

        internal var phoneNumber: String? = null
        internal var email: String? = null
        internal var firstName: String? = null
        internal var lastName: String? = null
        internal var firebaseToken: String? = null
        internal var buyChargerUrl: String? = null

        fun setPhoneNumber(phoneNumber: String?) = apply { this.phoneNumber = phoneNumber }
        fun setEmail(email: String?) = apply { this.email = email }
        fun setFirstName(firstName: String?) = apply { this.firstName = firstName }
        fun setLastName(lastName: String?) = apply { this.lastName = lastName }
        /**
         * The ID token is stored in firebaseToken, which BoltUser copies when built.
         */
        fun setIdToken(idToken: String?) = apply { this.firebaseToken = idToken }
        fun setBuyChargerUrl(buyChargerUrl: String?) = apply { this.buyChargerUrl = buyChargerUrl }

        fun build(): BoltUser {
            return BoltUser(this)
        }
    }
}
