/*
 * Extension helpers that turn a raw Retrofit response into the app's Response wrapper and read the
 * data or the Failure back out of it. result and errorResult both go through toResponseBody and
 * then toResult.
 */
package com.selviLix.android.api.response

import com.google.gson.Gson
import com.google.gson.JsonParseException

fun <T> retrofit2.Response<T>.toResponseBody(): Response<T> {
    return if (this.isSuccessful) {
        // A 2xx reply with no body still becomes an Error that carries the HTTP code. For example,
        // a 204 gives Failure(status = 204).
        this.body()?.let { Response.Success(it) } ?: Response.Error(Failure(message = "Something went wrong", status = code()))
    }
    else {
        // an empty or missing error body parses to null
        val failure = try {
            // Gson maps the error JSON's message and status fields onto Failure. string() consumes
            // the body, so it can be read only once.
            Gson().fromJson(errorBody()?.string(), Failure::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: Failure(message = "Something went wrong", status = code())
        Response.Error(failure)
    }
}

fun <T> Response<out T>.success(): T? {
    return (this as? Response.Success)?.data
}

inline fun <T> Response<out T>.success(action: (T) -> Unit): Response<T> = apply{
    if(this is Response.Success)
        // The cast is unchecked. action runs only on Success, and the same instance is returned so
        // calls can be chained.
        action.invoke(data)
} as Response<T>

fun <T> retrofit2.Response<T>.isSuccess(): Boolean{
    return isSuccessful && body() != null
}

fun <T : Any> retrofit2.Response<T>.result(): T?{
    return this.toResponseBody().toResult().data()
}

fun <T : Any> retrofit2.Response<T>.errorResult(): Failure?{
    return this.toResponseBody().toResult().errorData()
}
