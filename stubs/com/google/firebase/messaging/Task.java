// Stand-in for the task that Firebase Cloud Messaging hands back: it is complete with its result
// when made, so a success listener runs at once, or on the given executor.
package com.google.firebase.messaging;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class Task<T> {
    private final T result;

    Task(T result) {
        this.result = result;
    }

    /**
     * Runs now on the calling thread, whereas a Play services Task calls back on the main thread
     * once complete.
     */
    public Task<T> addOnSuccessListener(Consumer<T> listener) {
        listener.accept(result);
        return this;
    }

    public Task<T> addOnSuccessListener(Executor executor, Consumer<T> listener) {
        executor.execute(() -> listener.accept(result));
        return this;
    }

    /** The stand-in's task never fails, so a failure listener is never called. */
    public Task<T> addOnFailureListener(Consumer<Exception> listener) {
        return this;
    }
}
