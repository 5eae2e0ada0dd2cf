// Stand-in for the maker's common library, which can't be had here: only what this project calls.
package com.lorvovio.lib.comm

/**
 * The outcome of a service call: a value, or the error that stopped it.
 */
sealed class IResult<out T> {
    data class Success<out T>(val value: T) : IResult<T>()

    data class Failure(val throwable: Throwable) : IResult<Nothing>()

    companion object {
        fun <T> success(value: T): IResult<T> = Success(value)

        fun <T> failure(throwable: Throwable): IResult<T> = Failure(throwable)
    }
}
