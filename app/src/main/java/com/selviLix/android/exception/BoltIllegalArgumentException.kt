/*
 * Exception subclass of BoltException that carries only a message string.
 */
package com.selviLix.android.exception

class BoltIllegalArgumentException(message: String) : BoltException(message)
