/*
 * Gives fragments AsyncTask-style background work on one shared daemon worker thread, with results
 * handed back through a main-looper Handler.
 */
package app.core.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread in the manner of AsyncTask: execute() calls onPreExecute() on the
 * calling (main) thread, then doInBackground() runs on one worker thread shared by all tasks, one
 * task after another, and onPostExecute() runs on the main thread with its result. The status is
 * FINISHED after onPostExecute().
 * A task cancelled before doInBackground() starts skips it; a cancelled task skips onPostExecute().
 * Subclasses are inner classes of fragments, so this class declares no other accessible members:
 * they would hide the fragment's own.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * A single thread serves all tasks, so a long doInBackground() delays every task queued after
     * it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These are volatile because the main thread, the worker and callers of cancel() all read and
     * write them.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // RUNNING is set before onPreExecute(). A cancel() from inside onPreExecute() therefore
        // returns true and is seen by the check below, which then skips the worker entirely.
        status = TaskStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        // Posting through the main looper delivers onPostExecute() on the main thread even when
        // execute() was called from another thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = null;
            // Checked again on the worker: a cancel() that comes after submission but before this
            // task's turn leaves result null.
            if (!cancelled) {
                result = doInBackground(params);
            }
            final Result done = result;
            mainHandler.post(() -> {
                // A cancel() that arrives while doInBackground() runs is caught here. The status
                // still becomes FINISHED, so a later cancel() returns false.
                if (!cancelled) {
                    onPostExecute(done);
                }
                status = TaskStatus.FINISHED;
            });
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    /**
     * Marks the task cancelled. A running doInBackground() is let finish (the worker thread is
     * never interrupted, whatever mayInterruptIfRunning says). Returns false when the task had
     * already finished or been cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled || status == TaskStatus.FINISHED) {
            return false;
        }
        cancelled = true;
        return true;
    }
}
