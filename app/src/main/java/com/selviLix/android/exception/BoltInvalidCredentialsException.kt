/*
 * Reports invalid credentials as a BoltException that carries the given message text.
 */
package com.selviLix.android.exception

class BoltInvalidCredentialsException(message:String) : BoltException(message)
