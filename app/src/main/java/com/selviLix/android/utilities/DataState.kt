package com.selviLix.android.utilities

/**
 * A sealed class that encapsulates successful outcome with a value of type [R],
 * failure with an exception, or a loading state
 */
sealed class DataState<out R> {

    data class Success<out T>(val data: T) : DataState<T>()
    data class Error(val exception: Exception) : DataState<Nothing>()
    object Loading : DataState<Nothing>()

}
