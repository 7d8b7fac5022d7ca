/*
 * Holds the keys, preference file names, event messages and work tags used across the app, and
 * reads the stored user back from private shared preferences. getUserFromPrefs depends on a User
 * having been written as Gson JSON under PREF_KEY_USER_OBJ in the USER_PREFERENCES file, so any
 * code that writes the user must use that same key and file.
 */
package com.selviLix.android.utilities

import android.content.Context
import android.content.SharedPreferences
import com.selviLix.android.data.User
import com.google.gson.Gson

const val DATABASE_NAME = "bolt-db"

/**
 * These are keys inside JSON objects, so changing a value stops it matching JSON already written
 * with the old key.
 */
const val JSON_KEY_USER_ID = "uid"
const val JSON_KEY_ACCESS_TOKEN = "accessToken"
const val JSON_KEY_PACKAGE = "package"
const val JSON_KEY_PHONE = "phone"
const val JSON_KEY_EMAIL = "email"
const val JSON_KEY_FIRSTNAME = "firstName"
const val JSON_KEY_LASTNAME = "lastName"

// worker manager keys
const val WORK_MANAGER_KEY_CHARGER_ID = "chargerId"
const val WORK_MANAGER_KEY_FIRMWARE_VERSION = "firmwareVersion"
/**
 * The start helpers in Utils put the API token into worker input data under this key.
 */
const val WORK_MANAGER_KEY_API_TOKEN = "apiToken"

const val EVENT_MESSAGE_TRANSACTION_SUCCESSFUL = "Transaction successful"
const val EVENT_MESSAGE_WALLET_PAYMENT_POSTPAID_SUCCESSFUL = "PayFromWalletPostPaidSuccessful"
const val EVENT_MESSAGE_WALLET_PAYMENT_PREPAID_SUCCESSFUL = "PayFromWalletPrePaidSuccessful"
const val EVENT_MESSAGE_BOOKING_ENDED_SUCCESSFULLY = "Booking Ended Successfully"
const val EVENT_MESSAGE_REFRESH_CHARGERS = "Refresh Chargers"
const val EVENT_MESSAGE_TRANSACTION_FAILED = "Transaction failed"
const val EVENT_MESSAGE_PERMISSION_GRANTED = "Permission granted"
const val EVENT_MESSAGE_STORAGE_PERMISSION_GRANTED = "Storage Permission granted"
const val EVENT_MESSAGE_PERMISSION_DENIED = "Permission Denied"


/**
 * SHARED_PREF_USER and USER_PREFERENCES name two different preference files, and getUserFromPrefs
 * reads only from USER_PREFERENCES.
 */
const val SHARED_PREF_USER = "userPrefs"
const val PREF_KEY_USER_TOKEN = "user_token_key"
const val PREF_KEY_USER_OBJ = "userObj"
const val PREF_KEY_CLIENT_API_TOKEN = "user_client_api_token_key"
const val PREF_KEY_APP_NAME = "app_name_key"
const val PREF_KEY_BOLT_USER_ID = "bolt_user_id_key"

const val PACKAGE_OTO_PARK =
    "com.otopark.Otopark.oto.park.my.car.vehicle.find.parking.lot.space.host.user"
const val PACKAGE_ZYPP_ELECTRIC_1 = "com.zyppdelivery"
const val PACKAGE_ZYPP_ELECTRIC_2 = "in.zypp.pawr"


const val BUNDLE_KEY_BOOKING = "bookingObjectArgKey"
const val BUNDLE_KEY_API_TOKEN = "apiToken"

const val USER_PREFERENCES = "userSharedPrefs"

const val KEY_USER_ID = "userId"
const val KEY_APP_TOKEN = "appToken"
const val KEY_ENERGY_CONSUMED = "KeyEnergyConsumed"

const val KEY_IS_PREPAID_BOOKING = "prepaidBooking"

const val KEY_CF_PARAMS = "cf_params"
const val KEY_CF_TOKEN = "cf_token"
const val ADD_TO_WALLET_AMOUNT = "AddToWalletOrderId"

const val KEY_AMOUNT_TO_PAY = "amountToPay"

const val APP_TOKEN = "<APP_TOKEN>"

// shared preferences
const val BOOKING_PREFERENCES = "bookingSharedPrefs"
const val GOOGLE_KEY_PREFERENCES = "googleKeySharedPrefs"

const val ACTIVE_BOOKING_LIST = "activeBookingList"
const val ACTIVE_BOOKING_DATA_MAP = "activeBookingDataMap"

const val GOOGLE_PLACES_KEY = "googlePlacesKey"

// work manager request tags
const val UPLOAD_CHARGER_LOGS_WORKER_MANAGER = "uploadChargerWorkerManager"
/**
 * These are unique work names: each start helper in Utils enqueues under one of them, and the
 * matching stop helper cancels by that same name.
 */
const val END_BOOKING_WORKER_MANAGER = "endBookingWorkerManager"
const val UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER = "uploadEventChargerWorkerManager"
const val LOGS_LIST_UPLOAD_SIZE = 10

/**
 * Returns null when nothing is stored, because Gson.fromJson returns null for a null string.
 * Stored text that is not valid JSON makes Gson throw instead.
 */
fun getUserFromPrefs(context: Context): User? {
    val sharedPref: SharedPreferences =
        context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE)
    val jsonStringObj = sharedPref.getString(PREF_KEY_USER_OBJ, null)
    // The value named jsonString holds the parsed User, not text.
    val jsonString = Gson().fromJson(jsonStringObj, User::class.java)
    return jsonString
}
