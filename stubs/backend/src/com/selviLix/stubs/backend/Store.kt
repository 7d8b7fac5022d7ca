package com.selviLix.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.UUID

/**
 * Stand-in back end: the data it keeps in memory, loaded from the seed file
 * `stub-backend/seed.json` (users, app tokens, chargers in the JSON shape of the charger service's
 * `ChargerData` plus their `ownerId`, vehicles). Routes read and change it; nothing is written back.
 */
class Store(private val seed: String) {

    /** A user account; the fields are the auth service's user JSON (`_id` for [id]). */
    data class User(
        var id: String,
        var uid: String?,
        /** The sign-in stand-in: login accepts this as the identity provider's id token. */
        var idToken: String?,
        var firstName: String?,
        var lastName: String?,
        var email: String?,
        var phone: String?,
        var address: String?,
        var permissions: List<String>?
    ) {
        val profileComplete: Boolean
            get() = listOf(firstName, lastName, email, phone).none { it.isNullOrEmpty() }

        fun toJson() = json("_id" to id, "firstName" to firstName, "lastName" to lastName, "email" to email,
            "phone" to phone, "address" to address, "permissions" to permissions)
    }

    val appTokens = HashSet<String>()
    val users = ArrayList<User>()
    val chargers = ArrayList<JsonObject>()
    val vehicles = ArrayList<JsonObject>()

    /** Service-provider companies ({id, name, code}); a charger's provider is its `company`. */
    val companies = ArrayList<JsonObject>()

    /** Coupons ({id, name, description, discountPercent, discountAmount, validFrom, validTill}). */
    val coupons = ArrayList<JsonObject>()

    /** Subscriptions ({id, userId, startTime, endTime, status, subscriptionPolicy}). */
    val subscriptions = ArrayList<JsonObject>()

    /** Payout accounts ({id, userId, name, status, stage, bankDetails, contactInfo}). */
    val paymentMethods = ArrayList<JsonObject>()

    /** Charger orders ({number, userId, createdAt, status, components, orderLocation, remarks}). */
    val orders = ArrayList<JsonObject>()

    /** Firmware version → the image, Base64. */
    val firmware = HashMap<String, String>()

    /** Session token (sent as `Authorization`) → user id. */
    val sessions = HashMap<String, String>()

    /** Phone or e-mail → the one-time code last sent to it and not yet used. */
    val otps = HashMap<String, String>()

    /** User id → the phones and e-mails that user proved with a code. */
    val verified = HashMap<String, MutableSet<String>>()

    /** Product (charger) id → its KYC record and the files sent with it (part name → file name → bytes). */
    val kyc = HashMap<String, JsonObject>()
    val kycFiles = HashMap<String, Map<String, Map<String, ByteArray>>>()

    /**
     * Booking id → the booking (the BookingInternal JSON plus its `chargerId` and `userId`; the Java
     * screens' API adds `coupon`, `remarks`, `syncComplete` and `logs`).
     */
    val bookings = LinkedHashMap<String, JsonObject>()

    /** What the workers uploaded, by kind ("chargingLogs", "v1/logs", "v1/data-log"), oldest first. */
    val uploads = HashMap<String, MutableList<JsonObject>>()

    /** Customer (user) id → wallet (the wallet service's wallet JSON). */
    val wallets = HashMap<String, JsonObject>()

    /** Wallet transactions, oldest first, each with its `customerId` (a debit also with its `chargerId`). */
    val walletTransactions = ArrayList<JsonObject>()

    /** Wallet top-ups by order id: unpaid ("ACTIVE") until a test settles one (`settleOrder`). */
    val walletOrders = LinkedHashMap<String, JsonObject>()

    /** Refund and withdrawal requests, oldest first. */
    val walletRequests = ArrayList<JsonObject>()

    /** The feedback service's questions (with `productType`) and the answers given. */
    val feedbackQuestions = ArrayList<JsonObject>()
    val feedback = ArrayList<JsonObject>()

    /** Booking id → its energy samples (the booking-log `_source` JSON), oldest first. */
    val bookingLogs = HashMap<String, MutableList<JsonObject>>()

    private var lastId = 0
    private val random = SecureRandom()

    init {
        reset()
    }

    /** Back to the seed's contents. */
    @Synchronized
    fun reset() {
        appTokens.clear(); users.clear(); chargers.clear(); vehicles.clear()
        companies.clear(); coupons.clear(); subscriptions.clear(); paymentMethods.clear()
        orders.clear(); firmware.clear()
        sessions.clear(); otps.clear(); verified.clear()
        bookings.clear(); uploads.clear()
        kyc.clear(); kycFiles.clear()
        wallets.clear(); walletTransactions.clear(); walletOrders.clear(); walletRequests.clear()
        feedbackQuestions.clear(); feedback.clear(); bookingLogs.clear()
        val root = JsonParser.parseString(seed).asJsonObject
        root.getAsJsonArray("appTokens").forEach { appTokens.add(it.asString) }
        root.getAsJsonArray("users").forEach { users.add(gson.fromJson(it, User::class.java)) }
        root.getAsJsonArray("chargers").forEach { chargers.add(it.asJsonObject) }
        root.getAsJsonArray("vehicles").forEach { vehicles.add(it.asJsonObject) }
        mapOf("companies" to companies, "coupons" to coupons, "subscriptions" to subscriptions,
            "paymentMethods" to paymentMethods, "feedbackQuestions" to feedbackQuestions).forEach { (key, list) ->
            root.getAsJsonArray(key)?.forEach { list.add(it.asJsonObject) }
        }
        root.getAsJsonObject("firmware")?.entrySet()?.forEach { firmware[it.key] = it.value.asString }
        root.getAsJsonArray("wallets")?.forEach { wallets[it.asJsonObject.get("customerId").asString] = it.asJsonObject }
        root.getAsJsonArray("bookings")?.forEach { bookings[it.asJsonObject.get("bookingId").asString] = it.asJsonObject }
    }

    fun newId(prefix: String) = "$prefix-${++lastId}"

    /** A 24-hex-digit id, as the service gives bookings. */
    fun newObjectId(): String = UUID.randomUUID().toString().replace("-", "").take(24)

    /** A random 16-byte key, Base64 (a charger's BLE key). */
    fun newKey(): String = java.util.Base64.getEncoder().encodeToString(ByteArray(16).also { random.nextBytes(it) })

    fun userOf(sessionToken: String?): User? = sessions[sessionToken]?.let { id -> users.find { it.id == id } }

    /** The account a phone or e-mail belongs to. */
    fun userWith(phoneOrEmail: String): User? = users.find { it.phone == phoneOrEmail || it.email == phoneOrEmail }

    fun startSession(user: User): String = ("session-" + UUID.randomUUID()).also { sessions[it] = user.id }

    /** Issues a new six-digit code for a phone or e-mail (the "sent" message is this map). */
    fun issueOtp(to: String): String = String.format("%06d", random.nextInt(1_000_000)).also { otps[to] = it }

    /** For tests: the code last sent to a phone or e-mail, as the user would read it. */
    @Synchronized
    fun lastOtp(to: String): String? = otps[to]

    /** Keeps what a worker uploaded under [kind]. */
    fun upload(kind: String, item: JsonObject) {
        uploads.getOrPut(kind) { ArrayList() }.add(item)
    }

    /** For tests: what was uploaded under [kind]. */
    @Synchronized
    fun uploaded(kind: String): List<JsonObject> = uploads[kind].orEmpty().toList()

    /** A new BOOKED booking of [userId] on a charger, which becomes BOOKED too; returns its id. */
    @Synchronized
    fun newBooking(chargerId: String, userId: String, minutes: Int): String {
        val charger = charger(chargerId)!!.getAsJsonObject("charger")
        val id = newObjectId()
        val start = java.time.Instant.now()
        bookings[id] = json("bookingId" to id, "chargerId" to chargerId, "userId" to userId,
            "vehicleType" to charger.getAsJsonArray("vehicleType")[0].asString, "bookingTime" to start.toString(),
            "bookingStatus" to "BOOKED", "bookingType" to "PREPAID", "bookingStart" to start.toString(),
            "bookingEnd" to start.plusSeconds(minutes * 60L).toString(), "bookingDuration" to minutes / 60.0,
            "amount" to 0, "paymentStatus" to "PAYMENT_COMPLETE", "paymentType" to "CUSTOM", "vendorSplit" to "",
            "cftoken" to "", "energyConsumed" to 0, "transactionId" to "", "userFeedback" to false)
        charger.addProperty("chargerStatus", "BOOKED")
        return id
    }

    /** A charger by its `charger.chargerId`. */
    fun charger(id: String?): JsonObject? =
        chargers.find { it.getAsJsonObject("charger").get("chargerId").asString == id }

    companion object {
        val gson = Gson()

        fun seeded(): Store = Store(
            Store::class.java.classLoader!!.getResource("stub-backend/seed.json")!!.readText()
        )
    }
}
