// Stand-in for Google Play services' com.google.android.gms.tasks.Task.
// Plain stand-in: a task that is already complete; a listener added to it is called at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final Exception mException;

    /** Stand-in: a finished task; aException null means it succeeded. */
    public Task(Exception aException) {
        mException = aException;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> aListener) {
        aListener.onComplete(this);
        return this;
    }
}
