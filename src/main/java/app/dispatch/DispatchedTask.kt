/*
 * Runs one dispatched coroutine resumption as a scheduler task. run takes the stored state and
 * resumes the wrapped continuation with a value, an exception or a cancellation, then signals the
 * task context through afterTask. Subclasses supply the delegate, the state and the cancellation
 * hook, and run calls takeState once per execution. Anything thrown by this machinery or by
 * afterTask is wrapped in CoroutinesInternalError and reported through the continuation context's
 * exception handling rather than escaping run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.dispatch

import app.concurrent.NonBlocking
import app.concurrent.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.isCancellableMode
import kotlinx.coroutines.updateUndispatchedCompletion
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * The task is created with submission time 0 and the non-blocking task context. resumeMode is read
 * at run time to decide whether the job is checked before resuming.
 */
abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : Task(0L, NonBlocking) {

    public abstract fun getDelegate(): Continuation<T>
    public abstract fun takeState(): Any?
    public abstract fun cancelCompletion(state: Any?, cause: CancellationException)

    @Suppress("UNCHECKED_CAST")
    public open fun <T> getSuccessfulResult(state: Any?): T = state as T

    public open fun getExceptionalResult(state: Any?): Throwable? {
        if (state is CompletedExceptionally) return state.cause
        return null
    }

    public final fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            // When both exceptions exist, the one from afterTask is attached as suppressed to the
            // primary one, so neither is lost in the report.
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val errorException = CoroutinesInternalError(
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        handleCoroutineException(getDelegate().context, errorException)
    }

    final override fun run() {
        // taskContext is captured before the try, so afterTask still runs when getDelegate or its
        // cast throws. A failed cast is then reported as a fatal exception.
        val taskContext = taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = getDelegate() as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val context = continuation.context
            // Install the continuation's thread-local context for the duration of the resume
            val oldValue = updateThreadContext(context, delegate.countOrElement)
            // The undispatched completion is updated only when thread-context elements were
            // actually installed. NO_THREAD_ELEMENTS means there is nothing to hand over.
            if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            }
            try {
                val state = takeState()
                val exception = getExceptionalResult(state)
                // The job is consulted only for a successful state in a cancellable mode; an
                // exceptional state is delivered as-is even if the job is cancelled. For example,
                // state Unit with an inactive job calls cancelCompletion and resumes with the
                // job's CancellationException.
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelCompletion(state, cause)
                    continuation.resumeWithException(cause)
                } else {
                    if (exception != null) {
                        continuation.resumeWithException(exception)
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }
}
