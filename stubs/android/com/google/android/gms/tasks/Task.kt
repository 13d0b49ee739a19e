// Stand-in for Google Play services' Task and its listeners (com.google.android.gms:play-services-tasks),
// as the ML Kit stand-in returns it: listeners run on the main looper in the order they were added,
// once the work is done.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

/**
 * Has no getResult, isSuccessful or isComplete and no listener overloads taking an executor, which
 * Play services' Task has; listeners here always run on the main looper.
 */
class Task<TResult> internal constructor() {
    private var done = false
    private var result: TResult? = null
    private var failure: Exception? = null
    private val waiting = ArrayList<() -> Unit>()

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = whenDone {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener.onSuccess(result as TResult)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = whenDone {
        failure?.let(listener::onFailure)
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> = whenDone {
        listener.onComplete(this)
    }

    internal fun succeed(value: TResult) = finish(value, null)

    internal fun fail(error: Exception) = finish(null, error)

    private fun whenDone(action: () -> Unit): Task<TResult> {
        synchronized(waiting) {
            if (!done) {
                waiting += action
                return this
            }
        }
        Handler(Looper.getMainLooper()).post(action)
        return this
    }

    private fun finish(value: TResult?, error: Exception?) {
        val actions = synchronized(waiting) {
            result = value
            failure = error
            done = true
            waiting.toList().also { waiting.clear() }
        }
        Handler(Looper.getMainLooper()).post { actions.forEach { it() } }
    }
}
