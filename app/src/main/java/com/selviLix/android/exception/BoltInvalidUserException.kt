/*
 * Exception subclass of BoltException built from a message string alone.
 */
package com.selviLix.android.exception

class BoltInvalidUserException(message: String) : BoltException(message) {

}
