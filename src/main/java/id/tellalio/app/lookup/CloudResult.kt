/*
 * Wraps a cloud call's outcome. Failure is typed Nothing, so it fits any CloudResult<T>, and it
 * defaults to retryable.
 */
package id.tellalio.app.lookup

sealed interface CloudResult<out T> {
    data class Success<T>(val value: T) : CloudResult<T>

    data class Failure(
        val message: String,
        val retryable: Boolean = true,
        val code: String? = null,
    ) : CloudResult<Nothing>
}
