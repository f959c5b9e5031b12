// Stand-in for Google sign-in, a service that can't be had here: the sign-in result Intent carries the
// account's "id" and "email" extras.
package com.google.android.gms.tasks;

/**
 * A finished task: its result, or the exception it failed with.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }
}
