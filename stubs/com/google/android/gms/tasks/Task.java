// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served here): the
// outcome of an asynchronous operation. Only the members this program calls.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The listener runs on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
