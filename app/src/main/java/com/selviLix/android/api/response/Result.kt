package com.selviLix.android.api.response

/**
 * The outcome of a call once its [Response] is read: the data, or the [Failure].
 */
sealed class Result<out T : Any> {
    data class Success<out T : Any>(val data: T) : Result<T>()
    data class Error(val error: Failure) : Result<Nothing>()
}

/**
 * Returns `data` if this [Result] is a [Result.Success], otherwise returns
 * `null`.
 */
fun <T : Any> Result<T>.data() = (this as? Result.Success)?.data

/**
 * Returns `error` if this [Result] is a [Result.Error], otherwise returns `null`.
 */
fun <T : Any> Result<T>.errorData() = (this as? Result.Error)?.error

/**
 * Calls the specified function block with `data` value if this is a [Result.Success]. Note that failures are not
 * handled by this method; use [errorData] for such handling.
 */
inline infix fun <T : Any> Result<T>.success(action: (data: T) -> Unit): Result<T> {
    if (this is Result.Success) action(data)
    // Returns the receiver unchanged so further handlers can be chained.
    return this
}

/**
 * Converts this [Response] into a [Result].
 */
fun <T : Any> Response<T>.toResult(): Result<T> {
    return when (this) {
        is Response.Success -> Result.Success(data)
        is Response.Error -> Result.Error(error)
    }
}
