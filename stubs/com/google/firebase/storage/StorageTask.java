// Stand-in for Firebase Storage's StorageTask: a play-services Task of an upload or download, whose listeners run
// on the main thread.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Unlike Firebase Storage's StorageTask, this one has no pause, resume, cancel or progress
 * listeners, and it completes only through complete or fail.
 */
public abstract class StorageTask<S> extends Task<S> {
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();
    private final Task<S> task = source.getTask();

    void complete(S snapshot) {
        source.setResult(snapshot);
    }

    void fail(Exception e) {
        source.setException(e);
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public S getResult() { return task.getResult(); }
    @Override public <X extends Throwable> S getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public StorageTask<S> addOnSuccessListener(OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override public StorageTask<S> addOnSuccessListener(Executor executor, OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override public StorageTask<S> addOnSuccessListener(Activity activity, OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override public StorageTask<S> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override public StorageTask<S> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override public StorageTask<S> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override public StorageTask<S> addOnCompleteListener(OnCompleteListener<S> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @Override public <R> Task<R> continueWith(Continuation<S, R> continuation) {
        return task.continueWith(continuation);
    }

    @Override public <R> Task<R> continueWithTask(Continuation<S, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }
}
