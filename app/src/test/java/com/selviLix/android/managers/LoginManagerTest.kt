/*
 * Runs LoginManager's login, registration, OTP, profile update and account merge flows against the
 * shared BackEnd, and checks each result in two places: the callback text and the state left in
 * the BackEnd store and the userPrefs SharedPreferences. Each LoginManager.Callback method adds
 * one space-separated line to events. next() takes those lines off the front one at a time while
 * running the main looper through awaitMain, so the flows call next() once after each manager call
 * to keep calls and events in step. sessionUser() maps the token saved under user_token_key back
 * to a store user, which links the saved session to the account the callback reported.
 */
package com.selviLix.android.managers

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.BoltUser
import com.selviLix.android.data.User
import com.selviLix.android.managers.LoginManager.VERIFY
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, OTP, merge and profile jobs of LoginManager against the stand-in back end. */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Opened by name so the test can read the session token the manager keeps under
     * user_token_key.
     */
    private val prefs = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
    /**
     * Filled by the recorder and drained from the front by next(). An entry stays until it is
     * read, so one unexpected extra callback would shift every later assertion by one.
     */
    private val events = ArrayList<String>()
    private lateinit var backEnd: BackEnd
    private lateinit var manager: LoginManager

    /**
     * Turns each callback into one string so an assertion compares the event name and all user
     * fields at once. A missing field prints as null, as in the incomplete-profile case.
     */
    private val recorder = object : LoginManager.Callback {
        private fun add(event: String, user: User) {
            events += "$event ${user.id} ${user.firstName} ${user.lastName} ${user.email} ${user.phone}"
        }
        override fun onLoginSuccessful(user: User) = add("loginSuccessful", user)
        override fun onRegistrationSuccessful(user: User) = add("registrationSuccessful", user)
        override fun onProfileUpdateRequired(user: User) = add("profileUpdateRequired", user)
        override fun onUserUpdated(user: User) = add("userUpdated", user)
        override fun onAccountMerged(user: User) = add("accountMerged", user)
        override fun onLoginFailed(message: String) { events += "loginFailed $message" }
        override fun onRegistrationFailed(message: String) { events += "registrationFailed $message" }
        override fun onOTPSent(message: String) { events += "otpSent $message" }
        // The VERIFY channel comes before the message, giving for example otpVerified PHONE OTP
        // verified.
        override fun onOTPVerified(message: String, verify: VERIFY) { events += "otpVerified $verify $message" }
        override fun onMergeAccount(message: String) { events += "mergeAccount $message" }
        override fun onError(message: String?) { events += "error $message" }
    }

    @Before
    fun setUp() {
        // The shared BackEnd's store is read directly to see what each manager call changed.
        backEnd = BackEnd.shared()
        // BoltSdk.getLoginManager(owner) builds it this way.
        manager = LoginManager(TestOwner())
        // Registered before any manager call so that no result is missing from events.
        manager.setCallBack(recorder)
    }

    /**
     * Returns the oldest recorded event and runs the main looper until one exists. awaitMain fails
     * if nothing arrives within 10 s.
     */
    private fun next(): String = awaitMain { events.removeFirstOrNull() }

    /**
     * Each call builds a new BoltUser with the same app token and uid. Only the id token varies,
     * and the OTP calls leave it null.
     */
    private fun boltUser(idToken: String? = null) =
        BoltUser.Builder(context, "stub-app-token", "uid-new").setIdToken(idToken).build()

    /**
     * Gives null when no session token has been saved.
     */
    private fun sessionUser() = backEnd.store.userOf(prefs.getString("user_token_key", null))

    /**
     * Logs in and drops the resulting event, so events is empty for the flow that follows.
     */
    private fun signIn(idToken: String) {
        manager.login(boltUser(idToken))
        next()
    }

    @Test
    fun loginWithCompleteProfileSucceedsAndKeepsTheSession() {
        manager.login(boltUser("id-token-asha"))
        assertEquals("loginSuccessful user-asha Asha Rao asha@example.com +919800000001", next())
        // The saved session must belong to the same account the callback reported.
        assertEquals("user-asha", sessionUser()?.id)
    }

    @Test
    fun loginWithIncompleteProfileAsksForAProfileUpdate() {
        manager.login(boltUser("id-token-ravi"))
        // This profile has no last name or email (both print as null), so the manager asks for a
        // profile update instead of reporting a login.
        assertEquals("profileUpdateRequired user-ravi Ravi null null +919800000002", next())
    }

    @Test
    fun loginOfUnknownUserFails() {
        manager.login(boltUser("id-token-nobody"))
        assertEquals("loginFailed User not found", next())
        // A failed login must leave no session behind.
        assertNull(prefs.getString("user_token_key", null))
    }

    @Test
    fun registerCreatesTheAccountAndKeepsItsSession() {
        manager.register(BoltUser.Builder(context, "stub-app-token", "uid-new").setFirstName("Kiran")
            .setLastName("Das").setEmail("kiran@example.com").setPhoneNumber("+919800000010").build())
        // The event is read first so that the session exists before sessionUser() is called. The
        // store assigns the new user's id, so the expected string is built from that id.
        val event = next()
        val user = sessionUser()!!
        assertEquals("registrationSuccessful ${user.id} Kiran Das kiran@example.com +919800000010", event)
        // The uid given to the BoltUser builder becomes the stored user's uid.
        assertEquals("uid-new", user.uid)
    }

    @Test
    fun otpIsSentAndResentToPhoneAndEmail() {
        signIn("id-token-asha")
        manager.sendOtp(boltUser(), VERIFY.PHONE, "+919800000020")
        assertEquals("otpSent OTP sent to +919800000020", next())
        manager.sendOtp(boltUser(), VERIFY.EMAIL, "asha.new@example.com")
        assertEquals("otpSent OTP sent to asha.new@example.com", next())
        // The issued code is read before the resend so the next assertion can show that resending
        // repeats the same code rather than issuing a new one.
        val code = backEnd.store.lastOtp("asha.new@example.com")
        manager.resendOtp(boltUser(), VERIFY.EMAIL, "asha.new@example.com")
        assertEquals("otpSent OTP sent again to asha.new@example.com", next())
        assertEquals(code, backEnd.store.lastOtp("asha.new@example.com"))
    }

    @Test
    fun otpIsVerifiedWithTheIssuedCodeOnly() {
        signIn("id-token-asha")
        manager.sendOtp(boltUser(), VERIFY.PHONE, "+919800000020")
        next()
        val code = backEnd.store.lastOtp("+919800000020")!!
        // Uses whichever of two fixed codes the issued code is not, so the wrong-code attempt can
        // never match by chance.
        manager.verifyOtp(boltUser(), VERIFY.PHONE, if (code == "000000") "111111" else "000000", "+919800000020")
        assertEquals("error Invalid OTP", next())
        manager.verifyOtp(boltUser(), VERIFY.PHONE, code, "+919800000020")
        assertEquals("otpVerified PHONE OTP verified", next())
    }

    @Test
    fun updateUserChangesTheProfile() {
        signIn("id-token-ravi")
        // The User has a null phone, and the event shows the stored phone unchanged. The address
        // only shows in the store, so it is checked there.
        manager.updateUser("stub-app-token", User(null, "Ravi", "Kumar", "ravi@example.com", null, "7 Hill Road"), context)
        assertEquals("userUpdated user-ravi Ravi Kumar ravi@example.com +919800000002", next())
        assertEquals("7 Hill Road", backEnd.store.users.first { it.id == "user-ravi" }.address)
    }

    @Test
    fun phoneOfAnotherAccountLeadsToAMergeOnceVerified() {
        signIn("id-token-ravi")
        // Kept so the merge can be shown to replace this session with one for the other account.
        val ravisSession = prefs.getString("user_token_key", null)
        // Setting a phone that another account already holds produces mergeAccount instead of
        // userUpdated.
        manager.updateUser("stub-app-token", User(null, "Ravi", null, null, "+919800000001"), context)
        assertEquals("mergeAccount An account with +919800000001 already exists", next())

        // Merging before the phone has been verified is refused with an error.
        manager.mergeAccount(boltUser(), VERIFY.PHONE, "+919800000001", "Asha", "Rao")
        assertEquals("error Verify +919800000001 before merging", next())

        manager.sendOtp(boltUser(), VERIFY.PHONE, "+919800000001")
        next()
        manager.verifyOtp(boltUser(), VERIFY.PHONE, backEnd.store.lastOtp("+919800000001")!!, "+919800000001")
        next()
        // After the OTP for that phone is sent and verified, the merge goes through. The current
        // account is removed from the store and the session moves to the existing account.
        manager.mergeAccount(boltUser(), VERIFY.PHONE, "+919800000001", "Asha", "Rao")
        assertEquals("accountMerged user-asha Asha Rao asha@example.com +919800000001", next())
        assertNotEquals(ravisSession, prefs.getString("user_token_key", null))
        assertEquals("user-asha", sessionUser()?.id)
        assertNull(backEnd.store.users.find { it.id == "user-ravi" })
    }
}
