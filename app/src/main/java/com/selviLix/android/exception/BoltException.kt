package com.selviLix.android.exception

/**
 * Base of the SDK's own exceptions; repositories throw it with a message the managers hand to
 * their callbacks' onError.
 */
open class BoltException(message: String) : Exception(message)
