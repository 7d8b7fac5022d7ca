/*
 * Shared constants: event-bus message types posted by the permission screen, preference file and
 * keys, the WorkManager input key and unique work names, a database name, and a list size.
 */
package com.selviLix.android.utilities

const val EVENT_MESSAGE_PERMISSION_GRANTED = "Permission granted"
const val EVENT_MESSAGE_STORAGE_PERMISSION_GRANTED = "Storage Permission granted"
const val EVENT_MESSAGE_PERMISSION_DENIED = "Permission Denied"
const val DATABASE_NAME = "bolt-db"
const val WORK_MANAGER_KEY_API_TOKEN = "apiToken"
const val SHARED_PREF_USER = "userPrefs"
const val PREF_KEY_USER_TOKEN = "user_token_key"
const val PREF_KEY_CLIENT_API_TOKEN = "user_client_api_token_key"
const val PREF_KEY_APP_NAME = "app_name_key"
const val PREF_KEY_BOLT_USER_ID = "bolt_user_id_key"
/**
 * The start and stop helpers in Utils must use the same unique name to replace or cancel a job.
 */
const val UPLOAD_CHARGER_LOGS_WORKER_MANAGER = "uploadChargerWorkerManager"
const val UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER = "uploadEventChargerWorkerManager"
const val LOGS_LIST_UPLOAD_SIZE = 10
