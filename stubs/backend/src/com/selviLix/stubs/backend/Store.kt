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

    /** Session token (sent as `Authorization`) → user id. */
    val sessions = HashMap<String, String>()

    /** Phone or e-mail → the one-time code last sent to it and not yet used. */
    val otps = HashMap<String, String>()

    /** User id → the phones and e-mails that user proved with a code. */
    val verified = HashMap<String, MutableSet<String>>()

    /** Booking id → the booking (the BookingInternal JSON plus its `chargerId` and `userId`). */
    val bookings = LinkedHashMap<String, JsonObject>()

    /** What the workers uploaded, by kind ("chargingLogs", "v1/logs", "v1/data-log"), oldest first. */
    val uploads = HashMap<String, MutableList<JsonObject>>()

    /** Customer (user) id → wallet (the wallet service's wallet JSON). */
    val wallets = HashMap<String, JsonObject>()

    /** Wallet transactions, oldest first, each with its `customerId` (a debit also with its `chargerId`). */
    val walletTransactions = ArrayList<JsonObject>()

    /** Top-up orders by order id: unpaid ("ACTIVE") until a test settles one (`settleOrder`). */
    val orders = LinkedHashMap<String, JsonObject>()

    /** Refund and withdrawal requests, oldest first. */
    val walletRequests = ArrayList<JsonObject>()

    /** The v2 service's coupons; the feedback service's questions (with `productType`) and answers. */
    val coupons = ArrayList<JsonObject>()
    val feedbackQuestions = ArrayList<JsonObject>()
    val feedback = ArrayList<JsonObject>()

    /** Booking id → its energy samples (the booking-log `_source` JSON), oldest first. */
    val bookingLogs = HashMap<String, MutableList<JsonObject>>()

    /** Payout accounts: the payment-method JSON of the v2 service plus the owner's `userId`. */
    val paymentAccounts = ArrayList<JsonObject>()

    /** User id → that user's active subscription. */
    val subscriptions = HashMap<String, JsonObject>()

    /** Product (charger) id → its KYC record and the files sent with it (part name → file name → bytes). */
    val kyc = HashMap<String, JsonObject>()
    val kycFiles = HashMap<String, Map<String, Map<String, ByteArray>>>()

    private var lastId = 0
    private val random = SecureRandom()

    init {
        reset()
    }

    /** Back to the seed's contents. */
    @Synchronized
    fun reset() {
        appTokens.clear(); users.clear(); chargers.clear(); vehicles.clear()
        sessions.clear(); otps.clear(); verified.clear()
        bookings.clear(); uploads.clear()
        wallets.clear(); walletTransactions.clear(); orders.clear(); walletRequests.clear()
        coupons.clear(); feedbackQuestions.clear(); feedback.clear(); bookingLogs.clear()
        paymentAccounts.clear(); subscriptions.clear(); kyc.clear(); kycFiles.clear()
        val root = JsonParser.parseString(seed).asJsonObject
        root.getAsJsonArray("appTokens").forEach { appTokens.add(it.asString) }
        root.getAsJsonArray("users").forEach { users.add(gson.fromJson(it, User::class.java)) }
        root.getAsJsonArray("chargers").forEach { chargers.add(it.asJsonObject) }
        root.getAsJsonArray("vehicles").forEach { vehicles.add(it.asJsonObject) }
        root.getAsJsonArray("wallets")?.forEach { wallets[it.asJsonObject.get("customerId").asString] = it.asJsonObject }
        root.getAsJsonArray("coupons")?.forEach { coupons.add(it.asJsonObject) }
        root.getAsJsonArray("feedbackQuestions")?.forEach { feedbackQuestions.add(it.asJsonObject) }
        root.getAsJsonArray("bookings")?.forEach { bookings[it.asJsonObject.get("bookingId").asString] = it.asJsonObject }
        root.getAsJsonObject("subscriptions")?.entrySet()?.forEach { subscriptions[it.key] = it.value.asJsonObject }
    }

    fun newId(prefix: String) = "$prefix-${++lastId}"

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
        val id = newId("booking")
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
