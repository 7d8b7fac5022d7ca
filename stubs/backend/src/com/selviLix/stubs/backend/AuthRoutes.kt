package com.selviLix.stubs.backend

/**
 * Stand-in back end: the auth service, `https://auth.charging.example/user/` (RevosAuthServiceV3).
 * Sign-in is a plain stand-in: login accepts a seeded user's `idToken` as the identity provider's
 * token, and the one-time codes are the ones this server issued itself ([Store.lastOtp]); it never
 * reaches a real identity or messaging service.
 */
fun installAuthRoutes(backEnd: BackEnd) {
    val routes = AuthRoutes(backEnd.store)
    backEnd.service("auth.charging.example").apply {
        post("user/register/firebase") { routes.app(it, routes::register) }
        post("user/login/firebase") { routes.app(it, routes::login) }
        post("user/update") { routes.session(it, routes::update) }
        post("user/sendOTP") { routes.session(it, routes::sendOtp) }
        post("user/resendOTP") { routes.session(it, routes::resendOtp) }
        post("user/verifyOTP") { routes.session(it, routes::verifyOtp) }
        post("user/update/mergeAccount") { routes.session(it, routes::mergeAccount) }
    }
}

internal class AuthRoutes(private val store: Store) {

    /** Every auth call names the app in the `token` header. */
    fun app(request: Request, handler: (Request) -> Reply): Reply =
        if (request.header("token") in store.appTokens) handler(request) else failure(401, "Unknown app token")

    /** The calls after sign-in also carry the session token in `Authorization`. */
    fun session(request: Request, handler: (Store.User, String, Request) -> Reply): Reply = app(request) {
        val user = store.userOf(request.bearer)
        if (user == null) failure(401, "Unknown session") else handler(user, request.bearer!!, request)
    }

    private fun answer(status: Int, message: String, session: String, user: Store.User) =
        reply(status, message, "data" to json("token" to session, "user" to user.toJson()))

    private fun phoneOrEmail(request: Request) = request.field("phone") ?: request.field("email")

    fun register(request: Request): Reply {
        val uid = request.field("uid") ?: return reply(400, "uid is required")
        store.users.find { it.uid == uid }?.let { return answer(200, "User already registered", store.startSession(it), it) }
        val phone = request.field("phone")
        val email = request.field("email")
        listOfNotNull(phone, email).find { store.userWith(it) != null }?.let { return reply(409, "$it is already registered") }
        val user = Store.User(store.newId("user"), uid, null, request.field("firstName"), request.field("lastName"),
            email, phone, null, listOf("USER"))
        store.users.add(user)
        return answer(201, "User registered", store.startSession(user), user)
    }

    fun login(request: Request): Reply {
        val idToken = request.field("accessToken")
        val user = store.users.find { it.idToken != null && it.idToken == idToken } ?: return reply(404, "User not found")
        return if (user.profileComplete) answer(200, "Logged in", store.startSession(user), user)
        else answer(206, "Profile incomplete", store.startSession(user), user)
    }

    /** A phone or e-mail of another account is a conflict (409): the accounts are to be merged. */
    fun update(user: Store.User, session: String, request: Request): Reply {
        listOfNotNull(request.field("phone"), request.field("email"))
            .find { value -> store.userWith(value).let { it != null && it != user } }
            ?.let { return answer(409, "An account with $it already exists", session, user) }
        request.field("firstName")?.let { user.firstName = it }
        request.field("lastName")?.let { user.lastName = it }
        request.field("address")?.let { user.address = it }
        request.field("phone")?.let { user.phone = it }
        request.field("email")?.let { user.email = it }
        return answer(200, "User updated", session, user)
    }

    fun sendOtp(user: Store.User, session: String, request: Request): Reply {
        val to = phoneOrEmail(request) ?: return reply(400, "phone or email is required")
        store.issueOtp(to)
        return reply(200, "OTP sent to $to")
    }

    /** Sends the pending code again. */
    fun resendOtp(user: Store.User, session: String, request: Request): Reply {
        val to = phoneOrEmail(request) ?: return reply(400, "phone or email is required")
        if (store.otps[to] == null) return reply(400, "No OTP was sent to $to")
        return reply(200, "OTP sent again to $to")
    }

    fun verifyOtp(user: Store.User, session: String, request: Request): Reply {
        val to = phoneOrEmail(request) ?: return reply(400, "phone or email is required")
        if (store.otps[to] == null || store.otps[to] != request.field("otp")) return reply(400, "Invalid OTP")
        store.otps.remove(to)
        store.verified.getOrPut(user.id) { HashSet() }.add(to)
        return reply(200, "OTP verified")
    }

    /**
     * Folds the signed-in account into the other account that holds the phone or e-mail, once the
     * signed-in user has verified that value; answers with a new session for the kept account.
     */
    fun mergeAccount(user: Store.User, session: String, request: Request): Reply {
        val value = phoneOrEmail(request) ?: return reply(400, "phone or email is required")
        val other = store.userWith(value)?.takeIf { it != user } ?: return reply(404, "No other account has $value")
        if (store.verified[user.id]?.contains(value) != true) return reply(403, "Verify $value before merging")
        request.field("firstName")?.let { other.firstName = it }
        request.field("lastName")?.let { other.lastName = it }
        other.email = other.email ?: user.email
        other.phone = other.phone ?: user.phone
        other.address = other.address ?: user.address
        other.uid = other.uid ?: user.uid
        other.idToken = other.idToken ?: user.idToken
        store.users.remove(user)
        store.sessions.values.removeAll { it == user.id }
        return answer(200, "Accounts merged", store.startSession(other), other)
    }
}
