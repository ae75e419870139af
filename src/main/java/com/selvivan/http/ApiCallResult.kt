package com.selvivan.http

sealed class ApiCallResult<out T> {

    /**
     * Hands a success value on to the next call; a failure stays as it is.
     */
    suspend fun <R> mapSuspend(next: suspend (T) -> ApiCallResult<R>): ApiCallResult<R> = when (this) {
        is ApiCallSuccess -> next(value)
        is ApiCallFailure -> this
    }
}

data class ApiCallSuccess<out T>(val value: T) : ApiCallResult<T>()

sealed class ApiCallFailure(val errorAsString: String) : ApiCallResult<Nothing>() {
    override fun toString(): String = "${javaClass.simpleName}($errorAsString)"
}

/**
 * The server refused the credentials.
 */
class ApiCallAuthError(errorAsString: String) : ApiCallFailure(errorAsString)

/**
 * The server could not be reached or the connection broke.
 */
class ApiCallNetworkFailure(errorAsString: String) : ApiCallFailure(errorAsString)

/**
 * The server answered with an error, or its answer or a local step could not be processed.
 */
class ApiCallProcessingError(errorAsString: String) : ApiCallFailure(errorAsString)
