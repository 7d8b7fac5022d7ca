package com.selviLix.android.api.response

/**
 * A converted Retrofit answer: the body of a successful call, or the [Failure] parsed from the
 * error body (see toResponseBody).
 */
sealed class Response<out T> {
    data class Success<out T>(val data: T) : Response<T>()
    data class Error(val error: Failure) : Response<Nothing>()
}
